/*
 * Drives the manga screens from start to finish under Robolectric. It launches MainActivity at the
 * manga destination and waits for the list's first page. It then forces a scroll report so the
 * next page loads, opens a manga's chapters, and reads on until it reaches the chapter with no
 * pages. Every view is read inside the scenario's onActivity, so each lookup runs on the main
 * thread. Loading finishes asynchronously, so each step waits for its result before the next
 * click.
 */
package com.valronia

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import com.valronia.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Manga from Home's chip: the list with paging, a manga's chapters, and the reader. */
@RunWith(RobolectricTestRunner::class)
class MangaTest {

    /**
     * Starts the stub server once before any test and stops it after all have run, so every
     * request the screens make is answered locally.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * Set at the start of the test; view() fails with an uninitialized-property error if it is
     * called before launchAt has assigned this.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * Looks the view up inside onActivity and hands it out. The !! throws when the id is not in
     * the current layout, which is why the waits on screens that come later wrap the lookup in
     * runCatching.
     */
    private fun <T : View> view(id: Int): T {
        var found: T? = null
        main.onActivity { found = it.findViewById(id) }
        return found!!
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * A view that is not inflated yet counts as not shown, so this can wait on a screen that is
     * still being built.
     */
    private fun awaitShown(id: Int) = Host.await("view $id") { runCatching { view<View>(id).isShown }.getOrDefault(false) }

    @Test
    fun listPagesChaptersAndReader() {
        main = Host.launchAt(R.id.action_home_to_manga)
        awaitShown(R.id.manga_list)
        // The first page fills the list with 21 rows before any scrolling.
        Host.await("first page") { view<LinearLayout>(R.id.manga_list).childCount == 21 }
        val scroll = view<ScrollView>(R.id.scroll_view)
        main.onActivity {
            // Scrolls to the height of the scroll view's only child, which is its bottom edge.
            scroll.scrollTo(0, scroll.getChildAt(0).height)
            // What the next frame would do: report the scroll to the list's listener.
            ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
                .invoke(scroll.viewTreeObserver)
        }
        // 23 is the 21 rows of the first page plus 2 rows from the second page.
        Host.await("second page") { view<LinearLayout>(R.id.manga_list).childCount == 23 }

        // Opens the first manga in the list. The chapter screen is a new view, so its container is
        // read under runCatching until it exists.
        main.onActivity { view<LinearLayout>(R.id.manga_list).getChildAt(0).performClick() }
        Host.await("chapters") { runCatching { view<LinearLayout>(R.id.chapters_container).childCount == 3 }.getOrDefault(false) }
        assertEquals("Iron Lotus", text(R.id.manga_title))
        val rows = view<LinearLayout>(R.id.chapters_container)
        // The first chapter row reads 3 pages and the second row is Chapter 2, which matches the
        // chapters' page counts of 3, 2 and 0 in order.
        assertEquals("3 pages", (rows.getChildAt(0).findViewById<TextView>(R.id.chapter_pages)).text.toString())
        assertEquals("Chapter 2", (rows.getChildAt(1).findViewById<TextView>(R.id.chapter_title)).text.toString())

        main.onActivity { rows.getChildAt(0).performClick() }
        Host.await("pages") { runCatching { view<LinearLayout>(R.id.pages_container).childCount == 3 }.getOrDefault(false) }
        // The counter reads chapter position over chapter count: the reader is at chapter 1 of 3,
        // showing its 3 pages.
        assertEquals("1 / 3", text(R.id.nav_counter))
        main.onActivity { view<View>(R.id.next_button).performClick() }
        // Next moves to chapter 2 of 3, which has 2 pages. Both conditions are checked, so the
        // wait does not end on a new counter while the old pages are still shown.
        Host.await("next chapter") { text(R.id.nav_counter) == "2 / 3" && view<LinearLayout>(R.id.pages_container).childCount == 2 }

        main.onActivity { view<View>(R.id.next_button).performClick() }
        awaitShown(R.id.error_layout)
        // The third chapter has no pages, so the error layout shows, and the next label reads Done
        // because there is no further chapter.
        assertEquals("Done", text(R.id.next_label))
        // Retry asks for the chapter again, which again has no pages.
        val retry = view<View>(R.id.retry_button)
        val errorLayout = view<View>(R.id.error_layout)
        // Retry hides the error layout at once. This is checked in the same onActivity, before the
        // reload can finish and show the error again.
        main.onActivity { retry.performClick(); assertFalse(errorLayout.isShown) }
        awaitShown(R.id.error_layout)

        // Back on the list, its new view starts again from the first page.
        main.onActivity {
            val nav = (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            // The first up goes from the reader to the chapter list, and the second goes back to
            // the manga list.
            nav.navigateUp(); nav.navigateUp()
        }
        // Waits for 21 rows, not 23, because the recreated list loads from its first page again.
        Host.await("first page again") { runCatching { view<LinearLayout>(R.id.manga_list).childCount == 21 }.getOrDefault(false) }
        assertEquals("Iron Lotus", view<LinearLayout>(R.id.manga_list).getChildAt(0).findViewById<TextView>(R.id.manga_title).text.toString())
    }
}
