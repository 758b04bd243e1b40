/*
 * Drives the downloads screen through Compose along the paths a user takes to reach it. It is
 * opened from a movie's info page through the torrent server, launched directly with navigation
 * arguments for a Server 1 job, a season pack and a season batch, and opened without arguments for
 * the local tab, history, migration and help. tap() waits for a text and clicks the first
 * clickable node that shows it. awaitPlayer() waits for the player intent, which Robolectric only
 * records. Host.dropDownloads runs after each test, and the torrent tests stop at the engine-start
 * error when Seeder.error is set.
 */
package com.valronia

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.valronia.home.HomeViewModel
import com.valronia.stubs.Seeder
import com.valronia.stubs.StubServer
import com.valronia.videoplayer.PlaybackHistory
import com.valronia.videoplayer.PlayerActivity
import com.valronia.videoplayer.VideoPlayer
import com.valronia.vidvault.VidVaultDownloads
import org.junit.After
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
import java.io.File

/** The downloads screen as the app opens it: from a title's page, with its arguments, or from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class DownloadScreenTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun dropDownloads() = Host.dropDownloads()

    private fun awaitText(text: String) = Host.awaitText(compose, text)

    /**
     * Clicks the first node that both shows the text and is clickable, since the same label can
     * also appear in plain text.
     */
    private fun tap(text: String) {
        awaitText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /**
     * peek leaves the intent queued until the player's intent appears; nextStartedActivity then
     * removes it, so later waits see only newer intents.
     */
    private fun awaitPlayer(): Intent {
        Host.await("player") { shadowOf(app).peekNextStartedActivity()?.component?.className == PlayerActivity::class.java.name }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun torrentFromMovieInfoDownloadsPlaysAndDeletesWithConfirmation() {
        // Navigates straight to the title's page with the arguments the app gives it: the id 101,
        // the type and the title.
        Host.launchAt(R.id.mediaInfoFragment, bundleOf("id" to 101, "type" to "movie", "title" to "The Silent Orbit"))
        awaitText("Science Fiction · Drama")
        tap("Watch / Download")
        tap("Download")
        tap("Server 2")
        tap("The Silent Orbit 2016 1080p BluRay x264")
        // Starting the torrent creates the manager's record, so the magnet can be read from that
        // record.
        Host.await("download") { DownloadManager.getAll().any { it.title == "The Silent Orbit" } }
        val magnet = DownloadManager.getAll().first { it.title == "The Silent Orbit" }.magnet
        // Without an engine, the screen shows the start error and the test ends there.
        if (Seeder.error != null) return awaitText("Engine failed to start")
        tap("Download selected")
        awaitText("Complete")
        tap("Play")
        assertEquals("The Silent Orbit", awaitPlayer().getStringExtra(VideoPlayer.EXTRA_TITLE))

        tap("Delete")
        awaitText("Delete The Silent Orbit?")
        // The dialog has its own Delete button; restricting the search to nodes inside a dialog
        // avoids clicking the screen's Delete a second time.
        compose.onAllNodes(hasText("Delete") and hasAnyAncestor(isDialog())).onFirst().performClick()
        Host.await("deleted") { DownloadManager.get(magnet) == null }
    }

    @Test
    fun serverOneJobReachesDoneThenLocalTabPlaysAndDeletesAndHistoryLists() {
        // Arguments as the title's page passes them: an empty torrent list, and -1 for season and
        // episode with the type "movie".
        val title = Host.launchAt(R.id.downloadFragment, bundleOf("title" to "Desert Code", "torrentsJson" to "[]", "type" to "movie",
            "mediaId" to 106, "imdbId" to "", "season" to -1, "episode" to -1))
        tap("Server 1")
        // Choosing 480P on Server 1 queues a job for this title, which the toast confirms.
        tap("480P")
        assertEquals("Added to Server 1 downloads", ShadowToast.getTextOfLatestToast())
        awaitText("Complete")
        // Exactly one job must exist for the title, and its output path is the downloaded file.
        val file = File(VidVaultDownloads.jobsFor("Desert Code").single().outputPath)
        assertTrue(file.isFile)
        // The first scenario is closed before the downloads screen is opened again without
        // arguments.
        title.close()
        // The local tab plays the file by this URI, and the history below is stored under the same
        // URI.
        val uri = android.net.Uri.fromFile(file).toString()

        val downloads = Host.launchAt(R.id.downloadFragment)
        tap("Local")
        tap("Desert Code")
        assertEquals(uri, awaitPlayer().getStringExtra(VideoPlayer.EXTRA_URI))

        // What the player records while it plays; the screen reads it again when it resumes.
        PlaybackHistory.saveProgress(app, uri, "Desert Code", uri, 30_000, 60_000)
        // Moving the scenario through STARTED and back to RESUMED makes the screen resume, as it
        // would on returning from the player.
        downloads.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        tap("Downloads")
        awaitText("Recently played")
        // 30 000 ms watched out of 60 000 ms gives 50% watched.
        awaitText("50% watched")

        tap("Local")
        // The local item's delete icon is found by its content description, and the dialog that
        // follows is confirmed.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onAllNodes(hasText("Delete") and hasAnyAncestor(isDialog())).onFirst().performClick()
        Host.await("file deleted") { !file.exists() }
        awaitText("No videos on this device yet.")
    }

    /** The torrent list as the title's page hands it on. */
    private fun json(torrents: List<TorrentSource>) = org.json.JSONArray(torrents.map {
        // Each entry carries the torrent fields the screen reads back from torrentsJson.
        org.json.JSONObject().put("magnetUrl", it.magnetUrl).put("quality", it.quality).put("size", it.size)
            .put("seeds", it.seeds).put("peers", it.peers).put("title", it.title)
    }).toString()

    @Test
    fun seasonPackPausesResumesAndPlaysItsEpisodesInOrder() {
        // The stub's season pack for Night Shift season 1; single() below requires that there is
        // exactly one.
        val pack = kotlinx.coroutines.runBlocking { Repository.getSeasonTorrents("Night Shift", 1, 201) }
        Host.launchAt(R.id.downloadFragment, bundleOf("title" to "Night Shift Season 1", "torrentsJson" to json(pack),
            "type" to "tv", "mediaId" to 201, "imdbId" to "", "season" to 1, "episode" to -1))
        tap("Server 2")
        tap("Night Shift S01 1080p WEB Season Pack")
        if (Seeder.error != null) return awaitText("Engine failed to start")
        tap("Download selected")
        val magnet = pack.single().magnetUrl
        tap("Pause")
        val engine = com.sydafen.torrentmanager.TorrentEngine.getInstance(app)
        // Tapping Pause must reach the engine's torrent, not only the screen's state.
        Host.await("engine paused") { engine.downloads.value.any { it.torrentId == DownloadManager.get(magnet)!!.torrentId && it.state.name == "PAUSED" } }
        tap("Resume")
        Host.await("done") { DownloadManager.get(magnet)!!.status == ActiveDownload.Status.DONE }

        // Opening the finished pack lists its episodes by their S01E labels.
        tap("Night Shift Season 1")
        tap("S01E01")
        val player = awaitPlayer()
        // Playing S01E01 queues both episodes of the pack and starts with the first episode's
        // file.
        assertEquals(2, player.getStringArrayListExtra(VideoPlayer.EXTRA_QUEUE)!!.size)
        assertTrue(player.getStringExtra(VideoPlayer.EXTRA_URI)!!.endsWith("Night.Shift.S01E01.1080p.WEB.mkv"))
    }

    @Test
    fun seasonBatchStartsTheEpisodesOfTheChosenQuality() {
        // A season without a pack: its episodes come one torrent each.
        val torrents = kotlinx.coroutines.runBlocking { (1..2).flatMap { Repository.getEpisodeTorrents("Night Shift", 1, it, 201) } }
        // With batch set, Server 2 lists one entry per quality with a count of finished episodes,
        // such as "720P · 0/2" for two 720p torrents with none done.
        Host.launchAt(R.id.downloadFragment, bundleOf("title" to "Night Shift Season 1", "torrentsJson" to json(torrents), "batch" to true,
            "type" to "tv", "mediaId" to 201, "imdbId" to "", "season" to 1, "episode" to -1))
        tap("Server 2")
        awaitText("720P · 0/2")
        tap("1080P · 0/1")
        // Only the one 1080p episode is queued.
        assertEquals("1 episodes queued", ShadowToast.getTextOfLatestToast())
        val episode = torrents.first { it.title == "Night Shift S01E01 1080p WEB h264" }
        Host.await("batch started") { DownloadManager.get(episode.magnetUrl) != null }
        // The batch record carries the title, season and episode derived for that torrent.
        assertEquals(listOf("Night Shift S01E01", 1, 1), DownloadManager.get(episode.magnetUrl)!!.let { listOf(it.title, it.season, it.episode) })
        // No torrent of the other quality was started.
        assertTrue(torrents.filter { it != episode }.all { DownloadManager.get(it.magnetUrl) == null })
    }

    @Test
    fun helpOpensWhatsAppAndMigrationCopiesLegacyDownloads() {
        // A folder in the app's external files directory stands in for a download left in the
        // older location.
        val legacy = File(app.getExternalFilesDir(null), "Old Film").apply { mkdirs() }
        File(legacy, "Old.Film.mp4").writeBytes(ByteArray(1024))
        Host.launchAt(R.id.downloadFragment)

        tap("Copy")
        // Copy places the item under downloadRoot with the same folder name, and the test polls
        // for the copied file.
        Host.await("copied") { File(DownloadManager.downloadRoot(app), "Old Film/Old.Film.mp4").isFile }
        Host.await("toast") { ShadowToast.getTextOfLatestToast() == "Copied 1 items" }
        // Once the copy is done, the prompt to move downloads is no longer shown.
        assertFalse(compose.onAllNodes(hasText("Move your downloads")).fetchSemanticsNodes().isNotEmpty())

        tap("How it works")
        tap("Ask on WhatsApp")
        // The help link opens as an ACTION_VIEW intent whose data is HomeViewModel's URL.
        Host.await("link") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals(HomeViewModel.WHATSAPP_URL, shadowOf(app).nextStartedActivity.dataString)
    }
}
