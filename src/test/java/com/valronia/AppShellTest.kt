/*
 * Drives the app's shell under Robolectric against the stub server. Each test starts from the
 * launcher intent, lets the splash hand over to MainActivity, and then checks Home's rows and
 * chips, the downloads settings dialog, the Retry path after a failed catalogue load, and the
 * offline banner. start() and destination() wrap ActivityScenario so that a test can read the
 * navigation controller's current destination. Host supplies the polling waits, which turn the
 * main looper and run the services the app starts. The stub server is started once for the class,
 * so every test shares it.
 */
package com.valronia

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.valronia.vidvault.VidVaultDownloads
import org.robolectric.shadows.ShadowDialog
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.shadows.ShadowNetwork
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valronia.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** From the launcher: splash, then the main screen with Home, whose chips open their screens. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    /**
     * The stub server runs for the whole class, so every test sees the same stub catalogue and the
     * same `down` set.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * An empty compose rule launches no activity of its own; it only finds the Compose content of
     * whatever activity the scenarios launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Launches the app as the launcher does and follows the splash to MainActivity. */
    private fun start(): ActivityScenario<MainActivity> {
        // Clears the per-process ViewModel factory first, so this test's view models get this
        // test's Application rather than an earlier test's.
        Host.newProcess()
        ActivityScenario.launch<SplashActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Advancing the Compose clock and then idling the main looper lets whatever timing the
        // splash waits on elapse without real sleeping.
        compose.mainClock.advanceTimeBy(4_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Robolectric does not start the activity that the splash asks for; it only records the
        // intent, which is checked here and then launched by hand.
        val next: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return ActivityScenario.launch(next)
    }

    private fun awaitText(text: String) = Host.awaitText(compose, text)

    /**
     * The id is read inside onActivity, and the captured local is the only way to carry it out of
     * that callback.
     */
    private fun destination(main: ActivityScenario<MainActivity>): Int {
        var id = 0
        main.onActivity {
            id = (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .navController.currentDestination!!.id
        }
        return id
    }

    @Test
    fun homeShowsHeroAndRowsAndChipsOpenTheirScreens() {
        val main = start()
        awaitText("NOW STREAMING")
        compose.onNodeWithText("The Silent Orbit").assertExists()
        // The first scrollable node is Home's column. Scrolling it to each row's heading brings
        // that row into composition, so its titles can be found.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Airing today"))
        compose.onNodeWithText("Night Shift").assertExists()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Trending movies"))

        val column = compose.onAllNodes(hasScrollAction()).onFirst()
        // After the column is scrolled to index 2, the chip row is taken as the second scrollable
        // node, so the [1] below depends on that order.
        column.performScrollToIndex(2)
        val chips = compose.onAllNodes(hasScrollAction())[1]
        chips.performScrollToNode(hasText("Radio"))
        compose.onNodeWithText("Radio").performClick()
        // The Radio chip opens no screen; it only shows a toast, so the test waits for that text
        // instead of a destination.
        Host.await("toast") { ShadowToast.getTextOfLatestToast() == "Radio is not available yet" }

        chips.performScrollToNode(hasText("The Lab"))
        compose.onNodeWithText("The Lab").performClick()
        // The Lab chip does navigate, so the test polls the nav controller until it reports
        // theLabFragment.
        Host.await("The Lab") { destination(main) == R.id.theLabFragment }
    }

    @Test
    fun settingsDialogSavesParallelDownloads() {
        start()
        awaitText("NOW STREAMING")
        // This button opens an AlertDialog, a View dialog rather than Compose, so it is found
        // through ShadowDialog.
        compose.onNodeWithContentDescription("Server 1 downloads").performClick()
        Host.await("dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picking the item at position 2 is expected to set 3 parallel downloads, as the toast and
        // the stored value below both check.
        dialog.listView.performItemClick(dialog.listView, 2, 2L)
        // Selecting a list item does not save it; the positive button commits the choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.await("saved") { ShadowToast.getTextOfLatestToast() == "Server 1 now runs 3 downloads at a time" }
        assertEquals(3, VidVaultDownloads.getMaxConcurrent(app))
    }

    @Test
    fun failedLoadOffersRetryThatRecovers() {
        // Marking the catalogue host as down makes the stub server fail its requests, so Home's
        // first load ends in the error text.
        StubServer.down += "api.tmdb.example"
        try {
            start()
            awaitText("Couldn't load the catalogue. Check your connection.")
        } finally {
            // Runs in finally so that a failed wait cannot leave the host down for later tests;
            // the host is also back up before Retry is tapped.
            StubServer.down.clear()
        }
        compose.onNodeWithText("Retry").performClick()
        awaitText("NOW STREAMING")
    }

    @Test
    fun offlineBannerShowsOnlyOnceNoNetworkIsLeft() {
        val main = start()
        // These are the callbacks the app registered with the shadow ConnectivityManager; calling
        // them directly takes the place of the system reporting network changes.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Two separate networks let the test tell losing one network while another remains from
        // losing the last one.
        val (wifi, mobile) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        // Delivers one event to every registered callback, then idles the main looper so that any
        // UI change posted from a callback is applied before the banner is read.
        fun report(event: (ConnectivityManager.NetworkCallback) -> Unit) {
            callbacks.forEach(event)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The banner is taken as the one TextView directly under android.R.id.content; single()
        // fails the test if there is none or more than one.
        fun bannerShown(): Boolean {
            var shown = false
            main.onActivity { val content = it.findViewById<FrameLayout>(android.R.id.content)
                shown = (0 until content.childCount).map(content::getChildAt).filterIsInstance<TextView>().single().isShown }
            return shown
        }
        report { it.onAvailable(wifi) }
        report { it.onAvailable(mobile) }
        report { it.onLost(wifi) }
        // Wifi is lost while mobile is still up, so the banner must stay hidden.
        assertFalse(bannerShown())
        report { it.onLost(mobile) }
        // The banner shows only once both networks are gone.
        assertTrue(bannerShown())
    }
}
