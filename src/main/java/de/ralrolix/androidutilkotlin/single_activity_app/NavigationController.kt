/*
 * Manages a stack of ViewControllers whose views are layered in one FrameLayout, with the last
 * list entry on top. Push and pop slide views horizontally by the container width over 250 ms;
 * push blocks touches with a temporary glass pane, while pop updates the list at once and only
 * removes the view and calls didDisappear when the animation ends. Emptying the stack by popping
 * fires onRootViewControllerPopped. Raw views can also be shown over the stack through present and
 * dismiss without entering the list.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants

class NavigationController(context: Context) : ViewController(context) {
    private val containerView: FrameLayout = FrameLayout(context)
    private val viewControllers : MutableList<ViewController> = mutableListOf<ViewController>()
    
    /**
     * Called from the pop animation's end once the pop that emptied the stack finishes, including
     * the root pop done by popAllViewControllersAnimated.
     */
    var onRootViewControllerPopped : () -> Unit = {}
    
    init {
        containerView.layoutParams = LayoutParamConstants.fillFill
        view = containerView
    }

    /**
     * Setting clears the stack and all container children, including presented views, and shows
     * the new root without animation; reading throws on an empty stack.
     */
    var rootViewController: ViewController
        get() = viewControllers.first()
        set(rootViewController) {
            viewControllers.clear()
            viewControllers.add(rootViewController)
            containerView.removeAllViews()
            containerView.addView(rootViewController.view, LayoutParamConstants.fillFill)
            rootViewController.didAppear()
        }

    /**
     * Pushes a ViewController and slides it in from the right
     */
    fun pushViewControllerAnimated(viewController: ViewController) {
        view.hideKeyboard()
        viewControllers.add(viewController)
        viewController.willAppear()

        // A view on top of the current content that swallows all touches
        // until the push animation has finished.
        val temporaryGlassPane = object : View(context) {
            init {
                setBackgroundColor(AppStyle.config.glassPaneColor)
            }

            override fun onTouchEvent(event: MotionEvent): Boolean = true
        }
        containerView.addView(temporaryGlassPane, LayoutParamConstants.fillFill)
        // Starting one container width to the right keeps the new view offscreen before it
        // animates to zero.
        viewController.view.translationX = containerView.width.toFloat()
        containerView.addView(viewController.view, LayoutParamConstants.fillFill)
        // didAppear fires right away, not when the slide finishes.
        viewController.didAppear()

        val animator = ObjectAnimator.ofFloat(viewController.view, "translationX", 0f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                containerView.removeView(temporaryGlassPane)
            }
            override fun onAnimationCancel(animation: Animator) {
                containerView.removeView(temporaryGlassPane)
            }
        })
        animator.duration = 250
        animator.start()
    }

    /**
     * Pops the current ViewController
     */
    fun popViewControllerAnimated() {
        view.hideKeyboard()
        if (viewControllers.size == 0) { return; }
        val viewController = viewControllers.last()
        viewController.willDisappear()
        val topView = viewController.view
        // The entry leaves the list before the animation, so a following pop already targets the
        // next controller.
        viewControllers.removeAt(viewControllers.lastIndex)
        val animator = ObjectAnimator.ofFloat(topView, "translationX", containerView.width.toFloat())
        val lastViewControllerPopped = viewControllers.size == 0
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                containerView.removeView(topView)
                viewController.didDisappear()
                if (lastViewControllerPopped) {
                    onRootViewControllerPopped()
                }
            }
        })
        animator.duration = 250
        animator.start()
    }

    /**
     * Pops all viewControllers - continuously calls [popViewControllerAnimated]
     */
    fun popAllViewControllersAnimated() {
        // Each call removes one entry synchronously, so the loop ends after size calls while their
        // animations run in parallel.
        while (viewControllers.size > 0) {
            popViewControllerAnimated()
        }
    }

    fun replaceViewController(viewController: ViewController, with: ViewController) {
        view.hideKeyboard()
        val i = viewControllers.indexOf(viewController)
        if (i < 0) { return; }
        viewControllers.set(i, with)

        with.willAppear()
        // Uses the stack index as the child index, so it relies on container children matching the
        // list order; e.g. replacing B in [A, B, C] inserts the new view at index 1 before B's
        // view is removed.
        containerView.addView(with.view, i, LayoutParamConstants.fillFill)
        containerView.removeView(viewController.view)
        viewController.didDisappear()
        with.didAppear()
    }

    fun present(view: View) {
        view.hideKeyboard()
        containerView.addView(view, LayoutParamConstants.fillFill)
    }

    fun dismiss(view: View) {
        view.hideKeyboard()
        containerView.removeView(view)
    }

    /**
     * False for the root, at index 0, and for controllers not in the stack.
     */
    fun hasParentViewController(viewController: ViewController): Boolean = viewControllers.indexOf(viewController) > 0
    val hasTopViewController: Boolean get() = viewControllers.size > 0
    val topViewController: ViewController get() = viewControllers.last()
    val canPopViewController: Boolean get() = viewControllers.size > 1
    fun containsViewController(viewController: ViewController): Boolean = viewControllers.indexOf(viewController) >= 0


}
