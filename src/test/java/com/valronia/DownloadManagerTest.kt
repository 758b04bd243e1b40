/*
 * Exercises DownloadManager through the calls the screens make. It starts downloads from magnets
 * found through Repository, waits for file selection, confirms the files, and pauses, resumes,
 * deletes, batches and reloads records after a simulated process restart. Every wait polls
 * dl(magnet), the manager's record for that magnet, through Host.await, which also runs the
 * services the app starts and idles the main looper. A test that needs the engine returns early
 * once engineRunsOrShowsError finds that the seeder reported an error and the download shows the
 * matching message. After each test, Host.dropDownloads clears the records and the engine's
 * torrents, whose session outlives the test.
 */
package com.valronia

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.sydafen.torrentmanager.TorrentEngine
import com.valronia.ActiveDownload.Status
import com.valronia.stubs.Seeder
import com.valronia.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * DownloadManager driven as the screens drive it, against the stub seeder. Where libtorrent4j's
 * native library can't load (it exists for x86_64 only), every download ends in the error the app
 * shows for an engine that won't start.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
        /**
         * Each video file the stub seeder serves is 384 × 1024 = 393216 bytes, and every completed
         * file is checked against exactly this length.
         */
        private const val FILE_SIZE = 384 * 1024L
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun dropDownloads() = Host.dropDownloads()

    /**
     * A null Seeder.error is taken to mean that the engine runs in this environment.
     */
    private val engineWorks get() = Seeder.error == null

    /**
     * Gathers the stub torrents for every title the tests use and picks one by its exact title;
     * first() throws if no torrent has that title.
     */
    private fun magnet(title: String) = runBlocking {
        (Repository.getMovieTorrents("The Silent Orbit", 2016) + Repository.getSeasonTorrents("Night Shift", 1, 201) +
            Repository.getEpisodeTorrents("Night Shift", 1, 1, 201) + Repository.getEpisodeTorrents("Night Shift", 1, 2, 201) +
            Repository.getMovieTorrents("Harbor Lights", 2021) + Repository.getMovieTorrents("Desert Code", 2023))
            .first { it.title == title }.magnetUrl
    }

    private fun dl(magnet: String) = DownloadManager.get(magnet)

    /**
     * On a timeout, the error is rethrown with the manager's record, with its file list left out,
     * and with the engine's own entry for the same torrent id, so the message shows both sides.
     */
    private fun awaitStatus(magnet: String, vararg status: Status) = try {
        Host.await("${status.toList()} of $magnet") { dl(magnet)?.status in status }
    } catch (e: IllegalStateException) {
        val engine = TorrentEngine.getInstance(app).downloads.value.firstOrNull { it.torrentId == dl(magnet)?.torrentId }
        throw IllegalStateException("${e.message}: ${dl(magnet)?.copy(files = null)} / $engine", e)
    }

    /** Where the engine can't run, the download shows the app's error for it; true when it can. */
    private fun engineRunsOrShowsError(magnet: String): Boolean {
        if (engineWorks) return true
        awaitStatus(magnet, Status.ERROR)
        assertEquals("Engine failed to start", dl(magnet)!!.errorMessage)
        return false
    }

    /**
     * Accepts ERROR as well as SELECTING so that the wait ends either way, then confirms every
     * offered file by its index.
     */
    private fun selectAll(magnet: String) {
        awaitStatus(magnet, Status.SELECTING, Status.ERROR)
        val files = dl(magnet)!!.files!!
        DownloadManager.confirmFileSelection(app, magnet, files.map { it.index }.toIntArray())
    }

    @Test
    fun downloadsMovieThenDeletesItWithItsFile() {
        val magnet = magnet("The Silent Orbit 2016 1080p BluRay x264")
        DownloadManager.startDownload(app, magnet, "The Silent Orbit")
        if (!engineRunsOrShowsError(magnet)) return
        awaitStatus(magnet, Status.SELECTING)
        // The torrent's single video file is offered under its own name.
        assertEquals(listOf("The.Silent.Orbit.2016.1080p.BluRay.x264.mp4"), dl(magnet)!!.files!!.map { it.name })
        selectAll(magnet)
        awaitStatus(magnet, Status.DONE)
        val file = File(dl(magnet)!!.folder!!)
        // For a single-file download the folder field points at the file itself, which lies
        // directly in the download root.
        assertEquals(DownloadManager.downloadRoot(app).canonicalPath, file.parentFile!!.canonicalPath)
        assertEquals(FILE_SIZE, file.length())

        DownloadManager.deleteDownload(app, magnet)
        assertNull(dl(magnet))
        // The record is gone as soon as deleteDownload returns, but the file on disk is polled
        // for.
        Host.await("file deleted") { !file.exists() }
    }

    @Test
    fun episodePackPausesResumesAndShowsProgressNotification() {
        val magnet = magnet("Night Shift S01 1080p WEB Season Pack")
        DownloadManager.startDownload(app, magnet, "Night Shift Season 1")
        if (!engineRunsOrShowsError(magnet)) return
        awaitStatus(magnet, Status.SELECTING)
        // The .nfo of the pack is not offered: only video files are.
        assertEquals(2, dl(magnet)!!.files!!.size)
        selectAll(magnet)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Host.await("progress notification") {
            // A notification whose progress maximum is 100 shows the download's progress in
            // percent.
            notifications.allNotifications.any { it.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100 }
        }
        // Pausing only after some bytes have arrived checks that a download in progress can be
        // paused.
        Host.await("some progress") { dl(magnet)!!.downloaded > 0 }
        DownloadManager.pauseDownload(app, magnet)
        awaitStatus(magnet, Status.PAUSED)
        val engine = TorrentEngine.getInstance(app)
        // The manager's PAUSED status and the engine's torrent state are separate, so the test
        // checks that both agree.
        Host.await("engine paused") { engine.downloads.value.any { it.torrentId == dl(magnet)!!.torrentId && it.state.name == "PAUSED" } }
        // With two files of FILE_SIZE each, anything under 2 × FILE_SIZE means the pack had not
        // finished before the pause.
        assertTrue(dl(magnet)!!.downloaded < 2 * FILE_SIZE)

        DownloadManager.resumeDownload(app, magnet)
        awaitStatus(magnet, Status.DONE)
        val folder = File(dl(magnet)!!.folder!!)
        // Both .mkv files of the pack reach full size; the extension filter leaves out the .nfo.
        assertEquals(listOf(FILE_SIZE, FILE_SIZE), folder.listFiles()!!.filter { it.extension == "mkv" }.map { it.length() })
    }

    @Test
    fun seasonBatchDownloadsEachEpisode() {
        // Builds one BatchItem per episode from its number and torrent title; for example, (2,
        // "Night Shift S01E02 …") becomes the title "Night Shift S01E02" with season 1 and episode
        // 2.
        val items = listOf(1 to "Night Shift S01E01 1080p WEB h264", 2 to "Night Shift S01E02 720p HDTV x264").map { (e, title) ->
            BatchItem(magnet(title), "Night Shift S01E0$e", 1, e)
        }
        // maxActive = 1 limits the batch to one active episode at a time, and both episodes must
        // still reach DONE.
        DownloadManager.startBatch(app, items, maxActive = 1)
        if (!engineRunsOrShowsError(items[0].magnet)) return
        items.forEach { awaitStatus(it.magnet, Status.DONE) }
        items.forEach { assertEquals(FILE_SIZE, File(dl(it.magnet)!!.folder!!).length()) }
    }

    @Test
    fun torrentWithoutVideoFails() {
        val magnet = magnet("Harbor Lights 2021 720p WEBRip")
        DownloadManager.startDownload(app, magnet, "Harbor Lights")
        if (!engineRunsOrShowsError(magnet)) return
        // The stub's Harbor Lights torrent holds no video file, so the download ends in an error
        // instead of offering files.
        awaitStatus(magnet, Status.ERROR)
        assertEquals("No video files found in this torrent", dl(magnet)!!.errorMessage)
    }

    @Test
    fun restartRestoresRecordsAndResumesPausedDownload() {
        val magnet = magnet("Desert Code 2023 2160p WEB-DL")
        DownloadManager.startDownload(app, magnet, "Desert Code")
        if (!engineRunsOrShowsError(magnet)) return
        selectAll(magnet)
        Host.await("some progress") { dl(magnet)!!.downloaded > 0 }
        DownloadManager.pauseDownload(app, magnet)

        // The process ends: the engine stops, and the manager's memory is gone.
        val engine = TorrentEngine.getInstance(app)
        // Stops the engine's session, as the end of the process would.
        runBlocking { engine.stop() }
        // Empties the in-memory records and resets the private registered flag by reflection, so
        // init() runs its setup again as it would on a fresh start.
        DownloadManager.downloads.clear()
        DownloadManager::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(DownloadManager, false)

        DownloadManager.init(app)
        // The record restored from storage keeps its paused status and its title.
        assertEquals(Status.PAUSED, dl(magnet)!!.status)
        assertEquals("Desert Code", dl(magnet)!!.title)
        // The file list is filled in again only after init, so the test polls for it.
        Host.await("files known again") { dl(magnet)!!.files?.size == 1 }
        assertFalse(dl(magnet)!!.torrentId.isNullOrEmpty())
        DownloadManager.resumeDownload(app, magnet)
        awaitStatus(magnet, Status.DONE)
        assertEquals(FILE_SIZE, File(dl(magnet)!!.folder!!).length())
    }

    @Test
    fun recordThatFailsToLoadLeavesTheOthers() {
        // A complete record in the shape the manager stores under downloads_json in the
        // download_records preferences.
        val good = JSONObject(mapOf("magnet" to "magnet:?xt=urn:btih:good", "title" to "Kept", "torrentId" to "", "percent" to 100.0,
            "downloaded" to 1, "totalSize" to 1, "status" to "DONE", "folder" to "", "season" to -1, "episode" to -1, "errorMessage" to ""))
        // A copy under another magnet with its title removed. It is placed first in the array, so
        // the failing record is read before the good one.
        val older = JSONObject(good.toString()).put("magnet", "magnet:?xt=urn:btih:older").apply { remove("title") }
        app.getSharedPreferences("download_records", 0).edit().putString("downloads_json", JSONArray(listOf(older, good)).toString()).commit()
        DownloadManager.downloads.clear()
        DownloadManager::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(DownloadManager, false)

        DownloadManager.init(app)
        // The good record still loads even though the record before it failed.
        assertEquals("Kept", dl("magnet:?xt=urn:btih:good")!!.title)
    }
}
