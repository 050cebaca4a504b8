/*
 * Drives the navigation library inside Robolectric and checks it through the views left in the
 * window: a demo activity, NavigationController with push, pop and replace, menu sheets and
 * popovers. The top-level helpers are also used by the other test classes of the package. idle
 * advances the paused main looper so that delayed posts and 300 ms animations finish. waitFor
 * polls for results from background threads, and tree and shownTexts flatten a view hierarchy to
 * find buttons and visible text. Every check after an animated step must idle first, because
 * callbacks and view removals wait for the animation to end.
 */
package de.ralrolix.androidutilkotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import de.ralrolix.androidutilkotlin.single_activity_app.Menu
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.ViewController
import de.ralrolix.androidutilkotlin.single_activity_app.showMenu
import de.ralrolix.androidutilkotlin.testapp.HomeActivity
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.androidutilkotlin.view.RowButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric's main looper is paused, so posted work and animations run only when this advances
 * its clock; with 0 it runs only what is already due.
 */
internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [what] gives a value; for work done on background threads. */
internal fun <T : Any> waitFor(what: () -> T?): T {
    // 500 rounds with 10 ms sleeps give roughly five seconds of real time before the
    // AssertionError.
    repeat(500) {
        idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Depth-first pre-order: a view comes before its children, so first { } finds the earliest match
 * in layout order.
 */
internal fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())

/**
 * Buttons are TextViews too, so their labels are included; isShown drops views that are hidden
 * themselves or under a hidden ancestor.
 */
internal fun View.shownTexts() = tree().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/**
 * setup() takes the activity through create, start and resume; the 300 ms idle lets delayed
 * startup work run before the caller inspects views.
 */
internal fun startHome(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle(300) }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the library without the app's start
class NavigationTest {
    /**
     * Every page appends its callbacks to one shared log, so the order across pages can be
     * compared as a single list.
     */
    private class Page(context: Context, val name: String, val log: MutableList<String>) : ViewController(context) {
        init { view = View(context) }
        override fun willAppear() { log += "$name.willAppear" }
        override fun didAppear() { log += "$name.didAppear" }
        override fun willDisappear() { log += "$name.willDisappear" }
        override fun didDisappear() { log += "$name.didDisappear" }
    }

    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * Idling after setContentView lets pending layout run, so the container has a width when a
     * push sets the incoming page's translation from it.
     */
    private fun navigationController(activity: Activity) =
        NavigationController(activity).also { activity.setContentView(it.view); idle() }

    @Test
    fun demoStartsPushesTheLayoutPageAndGoesBack() {
        val root = startHome().window.decorView
        assertTrue(root.shownTexts().containsAll(listOf("AH Utilities Test", "Layout")))

        root.tree().first { it is Button && it.text == "Layout" }.performClick()
        idle(300)
        assertTrue(root.shownTexts().containsAll(listOf("Layout Layout Layout Layout Layout La", "Test 1", "Test 2")))

        // Only the pushed page has a back button.
        root.tree().single { it is ImageButton && it.isShown }.performClick()
        idle(300)
        assertEquals(listOf("AH Utilities Test", "Layout"), root.shownTexts())
    }

    @Test
    fun pushPopAndReplaceCallTheAppearanceCallbacksInOrder() {
        val activity = startHome()
        val log = mutableListOf<String>()
        val (a, b, c) = listOf("a", "b", "c").map { Page(activity, it, log) }
        val nc = navigationController(activity)
        val container = nc.view as ViewGroup

        // Setting the root logs only a.didAppear, with no willAppear before it, as the first
        // assertion below shows.
        nc.rootViewController = a
        nc.pushViewControllerAnimated(b)
        // The covered page gets no callbacks; a glass pane lies between the pages during the slide.
        assertEquals(listOf("a.didAppear", "b.willAppear", "b.didAppear"), log)
        // At the start of the slide b sits one full container width to the right, so it enters
        // from the right edge.
        assertEquals(container.width.toFloat(), b.view.translationX)
        assertEquals(3, container.childCount)
        idle(300)
        // After 300 ms the pane is gone, and b is the last child, drawn over a.
        assertEquals(listOf(a.view, b.view), container.children)
        assertEquals(0f, b.view.translationX)

        log.clear()
        nc.popViewControllerAnimated()
        // Only willDisappear fires at once; b stays attached while it slides out, and a gets no
        // callbacks.
        assertEquals(listOf("b.willDisappear"), log)
        assertSame(container, b.view.parent)
        idle(300)
        assertEquals(listOf("b.willDisappear", "b.didDisappear"), log)
        assertNull(b.view.parent)

        log.clear()
        // Replacing needs no idling: c is asked to appear before a is told it disappeared, and a's
        // view is swapped for c's at once.
        nc.replaceViewController(a, c)
        assertEquals(listOf("c.willAppear", "a.didDisappear", "c.didAppear"), log)
        assertEquals(listOf(c.view), container.children)

        var rootPopped = false
        nc.onRootViewControllerPopped = { rootPopped = true }
        // Popping the last page calls onRootViewControllerPopped only after the slide-out ends,
        // and the container is then empty.
        nc.popViewControllerAnimated()
        assertFalse(rootPopped)
        idle(300)
        assertTrue(rootPopped)
        assertEquals(listOf<View>(), container.children)
    }

    @Test
    fun menuSheetButtonsDismissTheSheetBeforeActing() {
        val activity = startHome()
        val nc = navigationController(activity)
        nc.rootViewController = Page(activity, "a", mutableListOf())
        val container = nc.view as ViewGroup
        // Menu rows are RowButtons; the tappable Button inside is found by its label.
        fun button(cover: View, text: String) = cover.tree().filterIsInstance<RowButton>().first { it.button.text == text }.button

        var sheetShownDuringAction: Boolean? = null
        lateinit var cover: View
        // The sheet is added as the container's last child, so container.children.last() is its
        // cover.
        nc.showMenu {
            addTitle("Track")
            addButton("Share") { sheetShownDuringAction = cover.parent != null }
        }
        cover = container.children.last()
        button(cover, "Share").performClick()
        // false means the action ran after the cover had already been detached.
        assertEquals(false, sheetShownDuringAction)

        var deleted = false
        nc.showMenu(Menu(listOf(Menu.Item("Delete", Color.RED) { deleted = true })))
        val menuCover = container.children.last()
        // A Menu also gets a row with the platform cancel label, and an item's colour becomes its
        // button's text colour.
        assertTrue(menuCover.shownTexts().containsAll(listOf("Delete", activity.getString(android.R.string.cancel))))
        assertEquals(Color.RED, button(menuCover, "Delete").currentTextColor)
        // A tap on the dimmed cover dismisses without acting.
        menuCover.performClick()
        assertNull(menuCover.parent)
        assertFalse(deleted)

        // An empty menu shows nothing, so only the root page's view remains in the container.
        nc.showMenu(Menu(listOf()))
        assertEquals(1, container.childCount)
    }

    @Test
    fun popoverShowsDimmedAndDismisses() {
        val activity = startHome()
        val anchor = activity.window.decorView.tree().first { it is Button }
        val content = TextView(activity).apply { text = "Pop" }
        val popover = Popover(content)
        var dismissed = false
        popover.onDismiss = { dismissed = true }

        popover.show(anchor)
        idle()
        assertTrue(content.isShown)
        // The popover lives in a window of its own, with a root view different from the
        // activity's, and that window dims what lies behind it by 0.3.
        assertNotSame(anchor.rootView, content.rootView)
        val lp = content.rootView.layoutParams as WindowManager.LayoutParams
        assertEquals(0.3f, lp.dimAmount)
        assertTrue(lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)

        popover.dismiss()
        // dismiss() calls onDismiss at once and detaches the content.
        assertTrue(dismissed)
        assertFalse(content.isAttachedToWindow)
        // Dismissing ends the re-placement after orientation changes.
        OrientationChangeEvent.publish()
        // The 300 ms idle gives any re-placement posted by the event time to run.
        idle(300)
        assertFalse(content.isAttachedToWindow)
    }
}
