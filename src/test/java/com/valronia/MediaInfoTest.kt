/*
 * Tests a title's info screen and what it hands on to other parts of the app. Two tests launch
 * MainActivity at the info destination with id, type and title arguments, then check the Compose
 * text. One test drives MediaInfoViewModel directly and reads its download effect. One test builds
 * the embedded player activity and queries its WebViewClient. The stub server started for the
 * class answers every request.
 */
package com.valronia

import android.app.Application
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.sydafen.embedplayer.EmbedPlayerActivity
import com.valronia.mediainfo.MediaInfoEffect
import com.valronia.mediainfo.MediaInfoEvent
import com.valronia.mediainfo.MediaInfoViewModel
import com.valronia.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A title's page in MainActivity, its stream through EmbedPlayer, and its download arguments. */
@RunWith(RobolectricTestRunner::class)
class MediaInfoTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * An empty rule starts no activity of its own; it finds the Compose content of the activity
     * that info() launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun awaitText(text: String) = Host.awaitText(compose, text)

    /**
     * Passes id, type and title as the destination's arguments. The scenario it returns is not
     * kept, because all checks go through the Compose rule.
     */
    private fun info(id: Int, type: String, title: String) {
        Host.launchAt(R.id.mediaInfoFragment, bundleOf("id" to id, "type" to type, "title" to title))
    }

    @Test
    fun movieInfoShowsCastAndSimilarAndStreams() {
        info(101, "movie", "The Silent Orbit")
        // The movie's two genres are shown on one line, joined by a middle dot.
        awaitText("Science Fiction · Drama")
        awaitText("Ada Vance")
        awaitText("Harbor Lights")
        // The button sits below the visible area, so the first scrollable node is scrolled until
        // the button is reached, and only then is it clicked.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Watch / Download"))
        compose.onNodeWithText("Watch / Download").performClick()
        compose.onNodeWithText("Stream now").performClick()
        // Stream now starts an activity. Peeking leaves that activity queued, so the next line can
        // take it with nextStartedActivity.
        Host.await("player") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(EmbedPlayerActivity::class.java.name, intent.component!!.className)
        // The player receives the embed URL for movie 101 in the embedplayer.url extra.
        assertEquals(Config.vidsrcMovieUrl(101), intent.getStringExtra("embedplayer.url"))
    }

    @Test
    fun tvInfoListsASeasonsEpisodesAndSwitchesSeason() {
        info(201, "tv", "Night Shift")
        // Season 1's episodes show first, written as number, dot, title. Clicking the Season 2
        // chip replaces them with season 2's episodes.
        awaitText("1. Pilot")
        awaitText("Season 2")
        compose.onNodeWithText("Season 2").performClick()
        awaitText("1. Return")
    }

    @Test
    fun movieDownloadHandsOnTheStubTorrents() = runBlocking {
        // Uses the view model with no screen at all. load completes asynchronously, so the test
        // waits for isLoading to turn false before it sends the download event.
        val viewModel = MediaInfoViewModel()
        viewModel.load(101, "movie")
        Host.await("loaded") { !viewModel.state.value.isLoading }
        viewModel.onEvent(MediaInfoEvent.SheetDownload)
        var effect: MediaInfoEffect? = null
        Host.await("download") {
            // Each poll waits up to 200 ms for the first effect, and a timeout yields null. The
            // elvis operator keeps an effect that an earlier poll already caught, so a later empty
            // poll cannot discard it.
            effect = runBlocking { runCatching { withTimeout(200) { viewModel.effects.first() } }.getOrNull() } ?: effect
            effect != null
        }
        val args = (effect as MediaInfoEffect.OpenDownload).args
        // The arguments carry title, type, TMDB id and IMDb id. The torrents arrive as a JSON
        // array string, with its entries in the order 1080p then 720p.
        assertEquals(listOf("The Silent Orbit", "movie", 101, "tt0000101"), listOf(args.title, args.type, args.mediaId, args.imdbId))
        val torrents = JSONArray(args.torrentsJson)
        assertEquals(listOf("1080p", "720p"), (0 until torrents.length()).map { torrents.getJSONObject(it).getString("quality") })
    }

    @Test
    fun embedPlayerAnswersAdHostsWithAnEmptyResponse() {
        // The player is built directly with Robolectric rather than through MainActivity, so the
        // URL extra is the only input it gets.
        val intent = android.content.Intent(app, EmbedPlayerActivity::class.java).putExtra("embedplayer.url", Config.vidsrcMovieUrl(101))
        val activity = Robolectric.buildActivity(EmbedPlayerActivity::class.java, intent).setup().get()
        // Finds the WebView anywhere under the decor view, using the depth-first search defined
        // below.
        val web = activity.window.decorView.findViewWithType()
        val client = shadowOf(web).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The first ad host's check is repeated until it returns a response. The tracker and embed
        // checks after it are then asserted only once.
        Host.await("blocked") { client.shouldInterceptRequest(web, request("https://cdn.ads.example/x.js")) != null }
        assertNotNull(client.shouldInterceptRequest(web, request("https://tracker.example/p")))
        // A request to the embed host itself gets null, which lets the WebView load it as usual.
        assertNull(client.shouldInterceptRequest(web, request("https://vidsrc.example/embed/movie/101")))
    }

    /**
     * Searches depth first. A WebView returns itself, and a ViewGroup tries its children in order
     * and keeps the first hit. runCatching turns a failed branch into null: either a leaf view
     * that fails the cast, or a group with no WebView, where firstNotNullOf throws. On the root, a
     * tree with no WebView at all throws NoSuchElementException.
     */
    private fun android.view.View.findViewWithType(): WebView =
        if (this is WebView) this else (this as android.view.ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).findViewWithType() }.getOrNull() } }
}
