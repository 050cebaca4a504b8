/*
 * Builds a page as one vertical column: a navigation bar, a progress bar, a content container that
 * takes the remaining height, and a bottom toolbar. The progress bar and toolbar are placed in the
 * column from the start but stay hidden until their public lazy properties are first read. Callers
 * swap the page body through setContentView or one of its helpers, each of which replaces whatever
 * the container held before. When the page is about to appear, it adds a back button if the
 * navigation controller reports a parent for it, and that button leads to goBack.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.R
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.view.NavigationBar
import de.ralrolix.androidutilkotlin.view.ProgressBarView
import de.ralrolix.androidutilkotlin.view.ToolBar

open class PageViewController(val navigationController: NavigationController) : ViewController(navigationController.context) {


    val navigationBar = NavigationBar(navigationController.context)

    private val _toolbar: ToolBar = ToolBar(navigationController.context, ToolBar.Mode.bottom).apply { visibility = View.GONE }
    /**
     * The first read of toolbar switches the bottom toolbar to visible, and every later read
     * returns the same instance. Touching the property at all is therefore enough to show it, and
     * nothing here hides it again.
     */
    val toolbar: ToolBar by lazy {
        _toolbar.visibility = View.VISIBLE
        _toolbar
    }

    private val _progressBar: ProgressBarView = ProgressBarView(context).apply { visibility = View.GONE }

    /**
     * This works like toolbar: the first access makes the progress bar visible below the
     * navigation bar, and the lazy delegate keeps that to a single switch.
     */
    val progressBar: ProgressBarView by lazy {
        this._progressBar.visibility = View.VISIBLE
        this._progressBar
    }

    private val contentContainerView = FrameLayout(navigationController.context)

    init {
        // Consumes every touch so it does not fall through to views below the page
        view = object : ColumnView(navigationController.context) {
            override fun onTouchEvent(event: MotionEvent?): Boolean = true
        }.apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            // Only the content container gets a nonzero flex, so it takes the space left
            // between navigation bar, progress bar and toolbar.
            add(navigationBar, HorizontalAlignment.Fill, 0F)
            add(_progressBar, HorizontalAlignment.Fill)
            add(contentContainerView, HorizontalAlignment.Fill, 1F)
            add(_toolbar, HorizontalAlignment.Fill)
        }
    }

    /**
     * Clearing the container first keeps exactly one content child in it, so the helpers below can
     * be called repeatedly without stacking views.
     */
    fun setContentView(view: View) {
        contentContainerView.removeAllViews()
        contentContainerView.addView(view, LayoutParamConstants.fillFill)
    }

    /**
     * The flexible spaces above and below the spinner and text split the free height evenly, which
     * centres the pair vertically in the content area.
     */
    fun setLoadingContentView(messageResId: Int) {

        val spinner = AppStyle.spinner(context)
        val text = AppStyle.contentTextView(context, messageResId)
        text.gravity = Gravity.CENTER
        val messageView = ColumnView(context)
        messageView.spacingDp = mediumSpaceDp
        messageView.addFlexibleSpace()
        messageView.add(spinner, HorizontalAlignment.Center, 0F)
        messageView.add(text, HorizontalAlignment.Fill, 0F)
        messageView.addFlexibleSpace()

        setContentView(messageView)
    }

    fun setMessageContentView(messageResId: Int) {
        val text = AppStyle.contentTextView(context, messageResId)
        text.gravity = Gravity.CENTER
        setContentView(text)
    }

    override fun willAppear() {
        super.willAppear()
        if (navigationController.hasParentViewController(this)) {
            // The back button is created with an empty handler, and the real listener is set right
            // after, because the listener needs the backButton reference in order to disable it.
            val backButton = AppStyle.tintedButton(navigationController.context, R.drawable.back) { }
            backButton.setOnClickListener {
                // Disabling the button on the first tap means a second tap before the pop
                // completes cannot call goBack, and so cannot pop a second controller.
                backButton.isEnabled = false
                goBack()
            }
            navigationBar.setLeftItem(backButton)
        }
    }

    /**
     * Subclasses may override this to intercept back navigation. The keyboard is hidden before
     * popping so it does not stay open over the page that is revealed.
     */
    open fun goBack() {
        view.hideKeyboard()
        navigationController.popViewControllerAnimated()
    }

    /**
     * Returns the inner column rather than the scroll wrapper, so callers add their rows to it
     * directly. It uses large spacing between rows, page-margin side padding and medium top and
     * bottom padding.
     */
    fun setScrolledContentView(): ColumnView {

        val columnView = ColumnView(context = context).apply {
            spacingDp = AppStyle.config.largeSpaceDp
        }
        columnView.setPaddingDp(
            AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp,
            AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp
        )
        setContentView(columnView.scrolled())
        return columnView
    }
}
