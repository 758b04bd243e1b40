/*
 * Opens the live sports screen through Home's action and checks the match list that MatchAdapter
 * shows from the stub server. It covers the list's order, local and remote search, a reminder
 * alarm and the notification its receiver posts, and a match's page whose streams open
 * EmbedPlayerActivity. view() reads views inside onActivity, and row() scrolls a RecyclerView
 * until a holder exists at the given position. streamLoad() builds the embedded player by hand
 * from the recorded intent and reads what its WebView loaded. lastPlayer keeps the last WebView
 * for the leave-page check at the end.
 */
package com.valronia

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydafen.embedplayer.EmbedPlayerActivity
import com.sydafen.sportmanager.Match
import com.valronia.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Live sports from Home's chip: the sorted list, search, a match's streams, and reminders. */
@RunWith(RobolectricTestRunner::class)
class LiveSportsTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test sets this before any helper runs, and every helper reads its views through it.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * The view is looked up inside onActivity and carried out through a local; !! fails if the id
     * is not in the current layout.
     */
    private fun <T : View> view(id: Int): T {
        var found: T? = null
        main.onActivity { found = it.findViewById(id) }
        return found!!
    }

    /**
     * Reads the adapter's current list to get the titles in their shown order, whether or not the
     * rows are bound on screen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun titles(): List<String> =
        ((view<RecyclerView>(R.id.list).adapter as MatchAdapter).currentList as List<Match>).map { it.title }

    private fun row(list: Int, position: Int): View {
        // Scrolls on every attempt and waits until a holder is bound for that position, since
        // RecyclerView binds only the rows it lays out.
        Host.await("row $position") { view<RecyclerView>(list).apply { scrollToPosition(position) }.findViewHolderForAdapterPosition(position) != null }
        return view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun type(text: String) {
        // setText triggers the search field's listeners, and idling 500 ms of looper time lets any
        // delayed search run.
        main.onActivity { view<EditText>(R.id.search).setText(text) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun matchesSearchStreamsAndReminders() {
        main = Host.launchAt(R.id.action_home_to_liveSports)
        // runCatching covers the time before the list and its adapter exist.
        Host.await("matches") { runCatching { titles().size == 4 }.getOrDefault(false) }
        // Live first, then upcoming, then past.
        Host.await("sorted") { titles().first() == "Harbor City vs Northfield" }
        assertEquals(
            listOf("Harbor City vs Northfield", "Lakeside Hawks vs Ridge Bears", "São Pedro vs Atlético Norte", "Valley Rovers vs Coast United"),
            titles(),
        )
        type("sao")
        // The query "sao" finds "São Pedro", so the local filter matches without the accent.
        Host.await("local filter") { titles() == listOf("São Pedro vs Atlético Norte") }
        type("nobody plays")
        // No title in the list matches, so the test waits until the remote search also comes back
        // empty and the empty text is shown.
        Host.await("remote search") { view<TextView>(R.id.empty).text.toString() == "No matches found." && view<View>(R.id.empty).isShown }
        type("")
        Host.await("all again") { titles().size == 4 }

        // The bell on the upcoming match sets an alarm, a second tap takes it away.
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // Row 1 is the upcoming match in the sorted list; its bell schedules an alarm.
        main.onActivity { row(R.id.list, 1).findViewById<View>(R.id.reminderBell).performClick() }
        val alarm = alarms.nextScheduledAlarm!!
        main.onActivity { row(R.id.list, 1).findViewById<View>(R.id.reminderBell).performClick() }
        // The second tap cancels the alarm, leaving none scheduled.
        assertNull(alarms.nextScheduledAlarm)
        // When the alarm fires, the receiver posts "has started", which opens the match page.
        MatchStartedReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Lakeside Hawks vs Ridge Bears has started", posted.extras.getString("android.title"))
        // The notification's tap target launches MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // The adapter is kept so the test can check, after the page change, that it has no
        // observers left.
        val adapter = view<RecyclerView>(R.id.list).adapter!!
        main.onActivity { row(R.id.list, 0).performClick() }
        Host.await("match page") { runCatching { view<TextView>(R.id.title).text.toString() == "Harbor City vs Northfield" }.getOrDefault(false) }
        // The list's view is gone with the page change, and its adapter lets go of it.
        assertFalse(adapter.hasObservers())
        // Each stream loads with the Referer its host expects.
        assertEquals("https://embed.sports.example/m1/1" to "https://timst.top", streamLoad(0))
        assertEquals("https://embed.grandemx.example/m1/2" to "https://grandemx.org", streamLoad(1))

        // A page's leave-page prompt is confirmed, so the player's page can be left.
        var leaves = false
        // The WebView of the last player built, which is the one for stream 1.
        val web = lastPlayer!!
        // Calls the chrome client's before-unload handler as a page's prompt would; the receiver
        // records whether the result was a confirmation.
        shadowOf(web).webChromeClient!!.onJsBeforeUnload(web, web.url, "Leave?",
            JsResult(object : JsResult.ResultReceiver { override fun onJsResultComplete(result: JsResult) { leaves = result.result } }))
        // A confirmed result means the page can be left.
        assertTrue(leaves)
    }

    private var lastPlayer: WebView? = null

    /** Taps the match page's stream at [position]: the URL and Referer the embedded player loads. */
    private fun streamLoad(position: Int): Pair<String?, String?> {
        // Tapping the stream row starts the player only as a recorded intent.
        main.onActivity { row(R.id.streams, position).performClick() }
        val player = shadowOf(app).nextStartedActivity
        assertEquals(EmbedPlayerActivity::class.java.name, player.component!!.className)
        // The player activity is built and set up with that intent, and its WebView is taken as
        // the first child of the content view's first child.
        val root = Robolectric.buildActivity(EmbedPlayerActivity::class.java, player).setup().get().findViewById<ViewGroup>(android.R.id.content)
        lastPlayer = (root.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        val web = shadowOf(lastPlayer)
        // The shadow WebView records the last URL passed to loadUrl and the extra headers sent
        // with it.
        return web.lastLoadedUrl to web.lastAdditionalHttpHeaders["Referer"]
    }
}
