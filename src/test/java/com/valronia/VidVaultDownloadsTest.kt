/*
 * Drives VidVaultDownloads, its foreground service and VidVault.scrape against the stub server,
 * waits on job status, and checks the files written to disk. freshStart clears the queue's
 * appContext before each test, so the next queue call binds to this test's application. Tests that
 * download set the concurrency limit before queueing, and the last test checks that the limit caps
 * how many jobs download at once.
 */
package com.valronia

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valronia.stubs.StubServer
import com.valronia.stubs.VidVaultStub
import com.valronia.vidvault.Server1Down
import com.valronia.vidvault.VidVault
import com.valronia.vidvault.VidVaultDownloads
import com.valronia.vidvault.VidVaultForegroundService
import com.valronia.vidvault.VidVaultJob.Status
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Server 1 downloads as the app queues them, against the VidVault stand-in. */
@RunWith(RobolectricTestRunner::class)
class VidVaultDownloadsTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Each test is a fresh start of the app: the queue binds to this test's application. */
    @Before fun freshStart() {
        // The field is not public, so it is set to null through reflection on the
        // VidVaultDownloads object.
        VidVaultDownloads::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(VidVaultDownloads, null)
    }

    @After fun serversUp() = StubServer.down.clear()

    private fun awaitStatus(id: String, status: Status) =
        Host.await("$status of $id") { VidVaultDownloads.job(id)?.status == status }

    /**
     * The title is passed twice, and the id goes in both as an Int and as its String form. season
     * and episode stay null for movies.
     */
    private fun queue(type: String, id: Int, title: String, season: Int? = null, episode: Int? = null, quality: String = "720p") =
        VidVaultDownloads.queue(app, title, title, type, id, id.toString(), season, episode, quality)

    @Test
    fun movieAndEpisodeDownloadToDisk() {
        VidVaultDownloads.setMaxConcurrent(app, 2)
        val movie = queue("movie", 101, "The Silent Orbit", quality = "1080p")
        val episode = queue("tv", 201, "Night Shift S01E02", 1, 2)
        listOf(movie, episode).forEach {
            awaitStatus(it.id, Status.DONE)
            // Each finished file must be exactly FILE_SIZE bytes long.
            assertEquals(VidVaultStub.FILE_SIZE.toLong(), File(it.outputPath).length())
        }
        assertEquals("1080p", VidVaultDownloads.job(movie.id)!!.quality)
    }

    @Test
    fun titlesWithOneDisplayNameKeepTheirOwnFiles() {
        VidVaultDownloads.setMaxConcurrent(app, 2)
        // Two shows share the display name Twins. The set of their output paths must have two
        // entries, so neither download writes over the other.
        val jobs = listOf(204 to 2, 201 to 3).map { (id, episode) -> queue("tv", id, "Twins", 1, episode) }
        jobs.forEach { awaitStatus(it.id, Status.DONE) }
        assertEquals(2, jobs.map { VidVaultDownloads.job(it.id)!!.outputPath }.toSet().size)
        jobs.forEach { assertEquals(VidVaultStub.FILE_SIZE.toLong(), File(VidVaultDownloads.job(it.id)!!.outputPath).length()) }
    }

    @Test
    fun pausedDownloadResumesFromWhereItStopped() {
        VidVaultDownloads.setMaxConcurrent(app, 2)
        val job = queue("tv", 204, "Spirit Rail S01E01", 1, 1, "1080p")
        // Waits until some bytes have arrived, so the pause below lands partway through the
        // download.
        Host.await("some bytes") { (VidVaultDownloads.job(job.id)?.bytes ?: 0) > 0 }
        // Queued again while it downloads, it goes on as the one download it is.
        assertEquals(Status.DOWNLOADING, queue("tv", 204, "Spirit Rail S01E01", 1, 1, "1080p").status)
        VidVaultDownloads.pause(job.id)
        awaitStatus(job.id, Status.PAUSED)
        // A paused job keeps its bytes in outputPath plus .part, and that file must hold from 1 to
        // FILE_SIZE - 1 bytes.
        val part = File(job.outputPath + ".part").length()
        assertTrue(part in 1 until VidVaultStub.FILE_SIZE)

        VidVaultDownloads.resume(job.id)
        awaitStatus(job.id, Status.DONE)
        // The resumed request asks for a byte range starting at the part file's length, for
        // example bytes=4096- after 4096 bytes were kept, and the stub records each range it
        // receives.
        assertTrue("bytes=$part-" in VidVaultStub.ranges)
        assertEquals(VidVaultStub.FILE_SIZE.toLong(), File(job.outputPath).length())
    }

    @Test
    fun titleMissingFromServerFails() {
        val job = queue("movie", 999, "Unknown Film")
        awaitStatus(job.id, Status.FAILED)
        // A 404 from the server becomes this error text on the job.
        assertEquals("Server 1 has no file for this (HTTP 404)", VidVaultDownloads.job(job.id)!!.error)
    }

    @Test
    fun serviceStopsOnceNothingIsLeftToDownload() {
        // Starts the service with start id 1, then signals a timeout and starts it again with id
        // 2. With nothing left to download, it must stop itself with the latest id, 2.
        val controller = Robolectric.buildService(VidVaultForegroundService::class.java).create().startCommand(0, 1)
        // A start after a timeout follows the jobs again.
        controller.get().onTimeout(1, 0)
        controller.startCommand(0, 2)
        Host.await("service stopped", 15_000) { shadowOf(controller.get()).stopSelfId == 2 }
    }

    @Test
    fun serverDownIsReportedAsSuch() {
        StubServer.down += "vidvault.to"
        // With the host down, scrape throws Server1Down rather than some other exception.
        val failure = runCatching { runBlocking { VidVault.scrape("movie", "101", null, null) } }.exceptionOrNull()
        assertTrue(failure is Server1Down)
    }

    @Test
    fun seasonQueueKeepsToMaxConcurrent() {
        VidVaultDownloads.setMaxConcurrent(app, 1)
        // queueSeason returns how many episodes it queued, here 2 for episodes 1 and 2.
        assertEquals(2, VidVaultDownloads.queueSeason(app, "Night Shift", "Night Shift", 201, 2, listOf(1, 2), "720p"))
        val jobs = VidVaultDownloads.jobsFor("Night Shift").filter { it.season == 2 }
        var most = 0
        // Each poll records the largest number of jobs seen DOWNLOADING at the same time. With a
        // limit of 1, that peak must be exactly 1, so at least one poll saw a job running and none
        // saw two.
        Host.await("season done") {
            val now = jobs.map { VidVaultDownloads.job(it.id)!! }
            most = maxOf(most, now.count { it.status == Status.DOWNLOADING })
            now.all { it.status == Status.DONE }
        }
        assertEquals(1, most)
    }
}
