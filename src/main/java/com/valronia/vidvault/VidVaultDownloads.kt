/*
 * Keeps a saved queue of video downloads and runs them on coroutine workers. Callers add jobs with
 * queue or queueSeason, steer them with pause, resume and cancel, and watch them through state or
 * subscribe. Each change edits the queue map under lock, then publish copies the map to the flow,
 * may save it as JSON in SharedPreferences, and calls the listeners. kick starts workers up to the
 * configured limit; each worker claims QUEUED jobs and runs transferWithRetries, which calls
 * transfer to stream the resolved URL into a part file, resuming with HTTP Range, and then renames
 * that file to the output path. init must run first so the context is set and saved jobs are
 * loaded.
 */
package com.valronia.vidvault

import android.content.Context
import android.util.Log
import com.valronia.DownloadManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A process-wide singleton: queue, aborts and activeWorkers are read and changed only while
 * holding lock, and the state flow only receives copies taken under it.
 */
object VidVaultDownloads {
    private const val TAG = "VidVaultDownloads"
    private const val PREFS_NAME = "vidvault_downloads"
    private const val PREFS_KEY = "jobs_json"
    private const val KEY_MAX_CONCURRENT = "max_concurrent_downloads"
    private const val PART_SUFFIX = ".part"

    /**
     * Progress is reported at most once per second during a copy, and the speed is worked out over
     * that window.
     */
    private const val NOTIFY_MS = 1000L
    /**
     * 4 shl 20 is 4,194,304 bytes: the output stream is flushed each time that much has been
     * written since the last flush.
     */
    private const val FLUSH_BYTES = 4L shl 20

    /**
     * transferWithRetries marks a job FAILED after 40 failed attempts in all, or after 6 failed
     * attempts in a row that added nothing on disk.
     */
    private const val MAX_TOTAL_ATTEMPTS = 40
    private const val MAX_STALLED_ATTEMPTS = 6

    private const val DEFAULT_MAX_CONCURRENT = 1

    /**
     * Set once by init and volatile so reads outside the lock see it; while it is null, save and
     * the service calls do nothing.
     */
    @Volatile private var appContext: Context? = null
    private val lock = Any()
    /**
     * Insertion order decides which QUEUED job a worker takes first and the order of the published
     * list; replacing an existing id keeps its place.
     */
    private val queue = LinkedHashMap<String, VidVaultJob>()
    /**
     * A copy-on-write list, so publish can walk it while other threads subscribe or unsubscribe.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Returns a function that removes the listener; listeners take no arguments and read state
     * themselves after each publish.
     */
    fun subscribe(listener: () -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }
    /**
     * Pending pause or cancel requests per job id: pause and cancel set them, the copy loop checks
     * them with peekAbort and takeAbort removes them.
     */
    private val aborts = HashMap<String, Abort>()

    /**
     * SupervisorJob keeps one failed worker from cancelling the others; the IO dispatcher carries
     * the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeWorkers = mutableListOf<Job>()

    private enum class Abort { PAUSE, CANCEL }
    /**
     * Thrown out of transfer to unwind a running copy when a pause, cancel or replaced job is
     * seen; it is caught apart from real errors so it never counts as an attempt.
     */
    private class AbortSignal : Exception()

    private val _state = MutableStateFlow<List<VidVaultJob>>(emptyList())
    val state: StateFlow<List<VidVaultJob>> = _state

    /**
     * Only the first call stores the application context and loads saved jobs; the return inside
     * the lock leaves init, so later calls skip kick.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        synchronized(lock) {
            if (appContext != null) return
            appContext = app
            load(app)
        }
        // Restored jobs that were DOWNLOADING are now QUEUED, so this kick restarts them.
        kick()
    }

    fun jobs(): List<VidVaultJob> = synchronized(lock) { queue.values.toList() }

    fun job(id: String): VidVaultJob? = synchronized(lock) { queue[id] }

    /**
     * A null title returns every job.
     */
    fun jobsFor(pageTitle: String?): List<VidVaultJob> = synchronized(lock) {
        queue.values.filter { pageTitle == null || it.pageTitle == pageTitle }
    }

    /**
     * Returns the existing job untouched when it is DONE in the same quality with its file
     * present, or DOWNLOADING in the same quality. Otherwise a fresh QUEUED job with zero bytes
     * takes the id, keeping the old internalId so transfer can skip scraping.
     */
    fun queue(
        context: Context,
        pageTitle: String,
        displayTitle: String,
        type: String,
        mediaId: Int,
        sourceId: String,
        season: Int?,
        episode: Int?,
        quality: String,
    ): VidVaultJob {
        // Ensures the context is set and saved jobs are loaded before the id is looked up.
        init(context)
        // For example "tv", "123", season 1, episode 2 gives "tv:123:1:2", and a film with no
        // season or episode gives "movie:123:-:-", so queueing the same item twice reaches the
        // same job.
        val id = jobIdOf(type, sourceId, season, episode)
        val root = DownloadManager.downloadRoot(context.applicationContext)
        var out = File(root, "${safeName(displayTitle)}.mkv").path
        val existing = synchronized(lock) { queue[id] }
        // Another title's job with the same display name keeps its file; this one adds its source id.
        if (synchronized(lock) { queue.values.any { it.id != id && it.outputPath == out } }) {
            out = File(root, "${safeName("$displayTitle ($sourceId)")}.mkv").path
        }
        // The file check means a DONE job whose file was deleted is downloaded again.
        if (existing?.status == VidVaultJob.Status.DONE &&
            existing.quality.equals(quality, ignoreCase = true) && File(existing.outputPath).isFile) {
            return existing
        }
        // A job already downloading in the same quality is returned as is: resetting it would
        // leave its worker writing the part file beside the worker that takes the reset job.
        if (existing?.status == VidVaultJob.Status.DOWNLOADING && existing.quality.equals(quality, ignoreCase = true)) {
            return existing
        }
        // The old part file goes so the new job starts from byte zero; the finished file is
        // removed only when the old job was DONE.
        if (existing != null) {
            runCatching { File(existing.outputPath + PART_SUFFIX).delete() }
            if (existing.status == VidVaultJob.Status.DONE) runCatching { File(existing.outputPath).delete() }
        }
        val job = VidVaultJob(
            id = id,
            pageTitle = pageTitle,
            displayTitle = displayTitle,
            type = type,
            mediaId = mediaId,
            sourceId = sourceId,
            internalId = existing?.internalId ?: "",
            season = season,
            episode = episode,
            quality = quality,
            status = VidVaultJob.Status.QUEUED,
            bytes = 0L,
            total = 0L,
            speed = 0L,
            outputPath = out,
            error = null,
        )
        // Dropping any leftover pause or cancel request keeps the new job from being aborted as
        // soon as a worker takes it.
        synchronized(lock) {
            queue[id] = job
            aborts.remove(id)
        }
        publish(persist = true)
        kick()
        appContext?.let { startService(it) }
        return job
    }

    /**
     * Each title reads like "Show S01E05" for season 1, episode 5, and the source id is the media
     * id as text. Only jobs that come back QUEUED are counted, so episodes already done or
     * downloading in that quality add nothing.
     */
    fun queueSeason(
        context: Context,
        pageTitle: String,
        showTitle: String,
        mediaId: Int,
        season: Int,
        episodes: List<Int>,
        quality: String,
    ): Int {
        var added = 0
        episodes.forEach { episode ->
            val title = "$showTitle ${"S%02dE%02d".format(season, episode)}"
            val job = queue(context, pageTitle, title, "tv", mediaId, mediaId.toString(),
                season, episode, quality)
            if (job.status == VidVaultJob.Status.QUEUED) added++
        }
        return added
    }

    /**
     * A job that is not DOWNLOADING is marked PAUSED at once; a running one keeps DOWNLOADING
     * until its copy loop sees the flag and handleAbort or transferWithRetries marks it PAUSED.
     */
    fun pause(id: String) {
        synchronized(lock) {
            val job = queue[id] ?: return
            aborts[id] = Abort.PAUSE
            if (job.status != VidVaultJob.Status.DOWNLOADING) {
                queue[id] = job.copy(status = VidVaultJob.Status.PAUSED, speed = 0L)
            }
        }
        publish(persist = true)
        maybeStopService()
    }

    /**
     * PAUSED and FAILED jobs go back to QUEUED, other states keep their status but lose the error,
     * and DONE jobs are left alone. Clearing the flag also withdraws a pause the running copy loop
     * has not yet seen.
     */
    fun resume(id: String) {
        synchronized(lock) {
            val job = queue[id] ?: return
            if (job.status == VidVaultJob.Status.DONE) return
            aborts.remove(id)
            val status = if (job.status == VidVaultJob.Status.PAUSED ||
                job.status == VidVaultJob.Status.FAILED) VidVaultJob.Status.QUEUED else job.status
            queue[id] = job.copy(status = status, error = null)
        }
        publish(persist = true)
        kick()
        appContext?.let { startService(it) }
    }

    /**
     * A running job only gets a CANCEL flag and its worker removes it; any other job is removed
     * here. Files are deleted now in both cases: always the part file, the finished file only for
     * DONE jobs.
     */
    fun cancel(id: String) {
        val job = synchronized(lock) {
            val j = queue[id] ?: return
            if (j.status == VidVaultJob.Status.DOWNLOADING) aborts[id] = Abort.CANCEL
            else { queue.remove(id); aborts.remove(id) }
            j
        }
        deleteFiles(job)
        publish(persist = true)
        maybeStopService()
    }

    /**
     * Tries the given context, then the stored one, then the default of 1; the stored value is
     * clamped, so 0 reads as 1 and 12 as 9.
     */
    fun getMaxConcurrent(context: Context?): Int {
        val ctx = context ?: appContext ?: return DEFAULT_MAX_CONCURRENT
        val raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_MAX_CONCURRENT, DEFAULT_MAX_CONCURRENT)
        return raw.coerceIn(1, 9)
    }

    /**
     * kick starts extra workers at once when the limit goes up; lowering it never stops running
     * workers, so the new limit applies as they exit.
     */
    fun setMaxConcurrent(context: Context, count: Int) {
        val clamped = count.coerceIn(1, 9)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_MAX_CONCURRENT, clamped).apply()
        kick()
    }

    /**
     * Prunes ended workers, returns early when nothing is QUEUED, and otherwise launches the
     * shortfall, e.g. limit 3 with 1 active launches 2. Extra workers that find no job simply
     * exit.
     */
    private fun kick() {
        synchronized(lock) {
            activeWorkers.removeAll { !it.isActive }
            if (queue.values.none { it.status == VidVaultJob.Status.QUEUED }) return
            val target = getMaxConcurrent(appContext)
            val needed = (target - activeWorkers.size).coerceAtLeast(0)
            repeat(needed) {
                val worker = scope.launch { runWorker() }
                activeWorkers += worker
            }
        }
        appContext?.let { startService(it) }
    }

    private suspend fun runWorker() {
        // The worker's own Job, used to take itself out of activeWorkers.
        val self = currentCoroutineContext()[Job]
        try {
            while (true) {
                // Claiming the job and setting DOWNLOADING under one lock keeps two workers from
                // taking the same job. A worker that finds none leaves activeWorkers under that
                // lock, so a kick after it launches a new worker.
                val job = synchronized(lock) {
                    val j = queue.values.firstOrNull { it.status == VidVaultJob.Status.QUEUED }
                        ?: return@synchronized null.also { activeWorkers.remove(self) }
                    val downloading = j.copy(status = VidVaultJob.Status.DOWNLOADING)
                    queue[j.id] = downloading
                    downloading
                } ?: break
                // Persisting the DOWNLOADING state lets load put the job back in the queue if the
                // process dies mid-transfer.
                publish(persist = true)
                try {
                    transferWithRetries(job.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "download of ${job.id} failed", e)
                    // Any other escaping error fails this job only, and the worker goes on to the
                    // next QUEUED one.
                    setStatus(job.id, VidVaultJob.Status.FAILED, e.message ?: "Download failed")
                }
            }
        } finally {
            // This worker leaves the list however it ends, and workers that have ended are pruned.
            synchronized(lock) { activeWorkers.remove(self); activeWorkers.removeAll { !it.isActive } }
            maybeStopService()
        }
    }

    /**
     * Repeats transfer until it succeeds, the job is paused, cancelled or removed, or the retry
     * limits are reached; between failures it waits with a growing backoff.
     */
    private suspend fun transferWithRetries(id: String) {
        var attempt = 0
        var stalled = 0
        // Bytes on disk before each attempt, compared after a failure to tell whether the attempt
        // made progress.
        var lastBytes = 0L
        while (true) {
            // Taking the flag before each attempt handles a pause or cancel that arrived during
            // the backoff delay.
            when (takeAbort(id)) {
                Abort.PAUSE -> { setStatus(id, VidVaultJob.Status.PAUSED, null); return }
                Abort.CANCEL -> {
                    job(id)?.let { deleteFiles(it) }
                    removeJob(id)
                    return
                }
                null -> {}
            }
            val current = job(id) ?: return
            if (current.status == VidVaultJob.Status.PAUSED) return
            lastBytes = bytesOnDisk(current)
            // Clears the error left by a failed attempt while the job retries.
            setStatus(id, VidVaultJob.Status.DOWNLOADING, null)
            try {
                transfer(id)
                return
            } catch (_: AbortSignal) {
                handleAbort(id)
                return
            } catch (e: CancellationException) {
                // Leaves a running job PAUSED rather than DOWNLOADING, so load does not re-queue
                // it when saved state is restored.
                job(id)?.let { if (it.status == VidVaultJob.Status.DOWNLOADING) setStatus(id, VidVaultJob.Status.PAUSED, null) }
                throw e
            } catch (e: Exception) {
                attempt++
                // An attempt counts as stalled when it added nothing to the file on disk.
                val now = job(id)?.let { bytesOnDisk(it) } ?: 0L
                // With 10 MB on disk before an attempt that fails at 12 MB, stalled resets to 0;
                // failing again at 12 MB makes it 1.
                stalled = if (now > lastBytes) 0 else stalled + 1
                Log.w(TAG, "attempt $attempt (stall $stalled) for $id failed: ${e.message}")
                // A NotOnServer error gives up as soon as two attempts in a row have added
                // nothing.
                val giveUp = stalled >= MAX_STALLED_ATTEMPTS || attempt >= MAX_TOTAL_ATTEMPTS ||
                    (e is NotOnServer && stalled >= 2)
                if (giveUp) {
                    setStatus(id, VidVaultJob.Status.FAILED, e.message ?: "Download failed")
                    return
                }
                delay(backoffFor(stalled))
            }
        }
    }

    /**
     * Stalled 0 or 1 waits 1.5 s, 2 waits 3 s, 3 waits 6 s, and 4 or more would be 12 s but is
     * capped at 10 s.
     */
    private fun backoffFor(stalled: Int): Long {
        if (stalled <= 1) return 1_500L
        return (1_500L shl (stalled - 1).coerceAtMost(3)).coerceAtMost(10_000L)
    }

    /**
     * A non-empty part file wins; otherwise the finished file's size, or 0 when neither exists.
     */
    private fun bytesOnDisk(job: VidVaultJob): Long {
        val part = File(job.outputPath + PART_SUFFIX)
        if (part.isFile && part.length() > 0) return part.length()
        val final = File(job.outputPath)
        return if (final.isFile) final.length() else 0L
    }

    /**
     * Runs after AbortSignal: CANCEL deletes files and removes the job, while a PAUSE, or no flag
     * at all, turns a still-DOWNLOADING job PAUSED and leaves a replaced or removed job alone.
     */
    private fun handleAbort(id: String) {
        if (takeAbort(id) == Abort.CANCEL) {
            job(id)?.let { deleteFiles(it) }
            removeJob(id)
            return
        }
        val j = job(id) ?: return
        if (j.status == VidVaultJob.Status.DOWNLOADING) setStatus(id, VidVaultJob.Status.PAUSED, null)
    }

    /**
     * Finishes at once if the output file exists, fills in internalId and quality by scraping
     * once, resolves the URL, resumes from the part file's size, copies the body, checks its
     * length and renames the part file to the output path.
     */
    private suspend fun transfer(id: String) {
        val ctx = appContext ?: throw IOException("Download manager not ready")
        var job = job(id) ?: throw AbortSignal()
        val part = File(job.outputPath + PART_SUFFIX)
        val final = File(job.outputPath)

        // A non-empty finished file counts as complete and its size becomes the byte count.
        if (final.isFile && final.length() > 0) {
            markDone(id, final.length())
            return
        }

        // When the requested quality is not offered, the first offered one is used, e.g. "4k"
        // against ["1080p", "720p"] gives "1080p"; saving the result lets retries skip this
        // scrape.
        if (job.internalId.isBlank()) {
            val meta = VidVault.scrape(job.type, job.sourceId, job.season, job.episode, ctx)
            val chosenQuality = if (meta.qualities.isNotEmpty() && !meta.qualities.contains(job.quality))
                meta.qualities.first() else job.quality
            job = job.copy(internalId = meta.internalId, quality = chosenQuality)
            update(job, persist = true)
        }
        val url = VidVault.resolveDownloadUrl(job.type, job.internalId, job.season, job.episode,
            job.quality, ctx)

        part.parentFile?.mkdirs()
        var existing = if (part.isFile) part.length() else 0L
        // A part file larger than the known total cannot be resumed, so the copy starts over.
        if (job.total > 0 && existing > job.total) { part.delete(); existing = 0L }
        // Asks only for the missing tail, e.g. 5,000,000 bytes on disk sends "bytes=5000000-".
        val request = Request.Builder()
            .url(url)
            .header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Referer", "https://vidvault.to/")
            .header("Accept", "*/*")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Connection", "keep-alive")
            .apply { if (existing > 0L) header("Range", "bytes=$existing-") }
            .build()

        VidVault.transferClient().newCall(request).execute().use { resp ->
            if (resp.code == 416) {
                // A 416 on an already complete part file just means there is nothing left to fetch.
                if (job.total <= 0 || part.length() < job.total) {
                    // Deleting the part file makes the next retry start from zero.
                    part.delete()
                    throw IOException("Server 1 rejected the resume position (HTTP 416)")
                }
            } else {
                // Any other non-2xx response throws, so it counts as a failed attempt.
                if (!resp.isSuccessful) throw IOException("Server 1 returned HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("Empty response from Server 1")

                var start = existing
                val appending: Boolean
                val total: Long
                // For "bytes 5000000-9999999/10000000" the start is 5,000,000 and the total
                // 10,000,000; it appends only if that start matches the bytes on disk or the
                // header gives none.
                if (resp.code == 206) {
                    val contentRange = resp.header("Content-Range")
                    val serverStart = parseRangeStart(contentRange)
                    total = parseRangeTotal(contentRange) ?: job.total
                    appending = existing > 0L && (serverStart == null || serverStart == existing)
                } else {
                    start = 0L
                    val clen = body.contentLength()
                    total = if (clen > 0) clen else 0L
                    appending = false
                }
                // A mismatched range or a full response replaces the part file instead of adding
                // to it.
                if (!appending) {
                    if (part.exists()) part.delete()
                    start = 0L
                }

                progress(id, job, start, total, 0L)
                body.byteStream().use { input ->
                    FileOutputStream(part, appending).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = start
                        var lastReport = start
                        var lastTick = System.currentTimeMillis()
                        var sinceFlush = start
                        while (true) {
                            // Checked before each read of up to 64 KiB, so a pause or cancel takes
                            // effect within one chunk.
                            if (peekAbort(id)) throw AbortSignal()
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            done += read
                            val now = System.currentTimeMillis()
                            val elapsed = now - lastTick
                            if (elapsed >= NOTIFY_MS) {
                                // For example 2,000,000 bytes in 1,250 ms gives 1,600,000 bytes
                                // per second.
                                val speed = (done - lastReport) * 1000L / elapsed.coerceAtLeast(1L)
                                progress(id, job, done, total, speed)
                                lastReport = done
                                lastTick = now
                            }
                            if (done - sinceFlush >= FLUSH_BYTES) {
                                out.flush()
                                sinceFlush = done
                            }
                        }
                        out.flush()
                        progress(id, job, done, total, 0L)
                    }
                }

                // A body that ends short throws, so the retry resumes from the part file's size.
                val finished = part.length()
                if (total > 0 && finished < total) {
                    throw IOException("Connection dropped at $finished of $total bytes")
                }
            }
        }

        // Checked before and after the rename so a job cancelled or replaced meanwhile is never
        // marked done with this file.
        if (!stillCurrent(job)) throw AbortSignal()
        val size = part.length()
        if (size <= 0L) throw IOException("Server 1 sent no data")
        // Removes the old file first so the rename does not need to replace one.
        if (final.exists()) final.delete()
        if (!part.renameTo(final)) throw IOException("Could not save the finished file")
        if (!stillCurrent(job)) throw AbortSignal()
        markDone(id, size)
    }

    /**
     * The finished file is deleted only for DONE jobs; others only lose their part file.
     */
    private fun deleteFiles(job: VidVaultJob) {
        runCatching { File(job.outputPath + PART_SUFFIX).delete() }
        if (job.status == VidVaultJob.Status.DONE) {
            runCatching { File(job.outputPath).delete() }
        }
    }

    /**
     * peekAbort leaves the flag for handleAbort or transferWithRetries to take.
     */
    private fun peekAbort(id: String): Boolean = synchronized(lock) { aborts.containsKey(id) }
    private fun takeAbort(id: String): Abort? = synchronized(lock) { aborts.remove(id) }

    /**
     * True while the job still exists with the same path, quality (any case) and internalId as the
     * worker's copy; queueing with new values or removing the job makes it false.
     */
    private fun stillCurrent(snapshot: VidVaultJob): Boolean {
        val now = synchronized(lock) { queue[snapshot.id] } ?: return false
        return now.outputPath == snapshot.outputPath &&
            now.quality.equals(snapshot.quality, ignoreCase = true) &&
            now.internalId == snapshot.internalId
    }

    /**
     * Drops reports from a worker whose job has been replaced or removed.
     */
    private fun progress(id: String, snapshot: VidVaultJob, bytes: Long, total: Long, speed: Long) {
        if (!stillCurrent(snapshot)) return
        updateProgress(id, bytes, total, speed)
    }

    /**
     * Speed is kept only while DOWNLOADING and reset to 0 for any other status.
     */
    private fun setStatus(id: String, status: VidVaultJob.Status, error: String?) {
        synchronized(lock) {
            val j = queue[id] ?: return
            queue[id] = j.copy(status = status, error = error,
                speed = if (status == VidVaultJob.Status.DOWNLOADING) j.speed else 0L)
        }
        publish(persist = true)
    }

    /**
     * Keeps a known total, else uses the file size, e.g. total 0 with a 700 MB file sets total to
     * 700 MB.
     */
    private fun markDone(id: String, bytes: Long) {
        synchronized(lock) {
            val j = queue[id] ?: return
            queue[id] = j.copy(status = VidVaultJob.Status.DONE, bytes = bytes,
                total = if (j.total > 0) j.total else bytes, speed = 0L, error = null)
        }
        publish(persist = true)
    }

    /**
     * Not persisted, so once-a-second updates do not write preferences; byte counts reach storage
     * with the next persisted change.
     */
    private fun updateProgress(id: String, bytes: Long, total: Long, speed: Long) {
        synchronized(lock) {
            val j = queue[id] ?: return
            queue[id] = j.copy(bytes = bytes, total = total, speed = speed)
        }
        publish(persist = false)
    }

    private fun update(job: VidVaultJob, persist: Boolean) {
        synchronized(lock) { queue[job.id] = job }
        publish(persist)
    }

    private fun removeJob(id: String) {
        synchronized(lock) { queue.remove(id) }
        publish(persist = true)
    }

    /**
     * The listeners run outside the lock, and an exception thrown by one is swallowed so the
     * others still run.
     */
    private fun publish(persist: Boolean) {
        val snapshot = synchronized(lock) { queue.values.toList() }
        _state.value = snapshot
        if (persist) save()
        listeners.forEach { runCatching { it() } }
    }

    /**
     * Stops the service only when no job reports isActive.
     */
    private fun maybeStopService() {
        val anyActive = synchronized(lock) { queue.values.any { it.isActive } }
        if (!anyActive) appContext?.let { VidVaultForegroundService.stopIfIdle(it) }
    }

    private fun startService(context: Context) {
        runCatching { VidVaultForegroundService.start(context) }
    }

    /**
     * Saves the whole queue on each call; a null season, episode or error is stored as -1 or an
     * empty string, and speed is not saved.
     */
    private fun save() {
        val ctx = appContext ?: return
        val arr = JSONArray()
        synchronized(lock) {
            queue.values.forEach { job ->
                arr.put(JSONObject().apply {
                    put("id", job.id); put("pageTitle", job.pageTitle)
                    put("displayTitle", job.displayTitle); put("type", job.type)
                    put("mediaId", job.mediaId); put("sourceId", job.sourceId)
                    put("internalId", job.internalId)
                    put("season", job.season ?: -1); put("episode", job.episode ?: -1)
                    put("quality", job.quality); put("status", job.status.name)
                    put("bytes", job.bytes); put("total", job.total)
                    put("outputPath", job.outputPath); put("error", job.error ?: "")
                })
            }
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREFS_KEY, arr.toString()).apply()
    }

    /**
     * Called under the lock from init. An unknown status loads as FAILED; an entry without id or
     * outputPath throws, which ends reading but keeps the jobs read before it.
     */
    private fun load(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val arr = JSONArray(prefs.getString(PREFS_KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                var status = try {
                    VidVaultJob.Status.valueOf(o.getString("status"))
                } catch (_: Exception) {
                    VidVaultJob.Status.FAILED
                }
                // A download interrupted by process death goes back into the queue.
                if (status == VidVaultJob.Status.DOWNLOADING) status = VidVaultJob.Status.QUEUED
                val job = VidVaultJob(
                    id = o.getString("id"), pageTitle = o.optString("pageTitle", ""),
                    displayTitle = o.optString("displayTitle", ""),
                    type = o.optString("type", "movie"), mediaId = o.optInt("mediaId", 0),
                    sourceId = o.optString("sourceId", ""),
                    internalId = o.optString("internalId", ""),
                    season = o.optInt("season", -1).takeIf { it >= 0 },
                    episode = o.optInt("episode", -1).takeIf { it >= 0 },
                    quality = o.optString("quality", "1080p"), status = status,
                    bytes = o.optLong("bytes", 0L), total = o.optLong("total", 0L),
                    speed = 0L,
                    outputPath = o.getString("outputPath"),
                    error = o.optString("error", "").takeIf { it.isNotEmpty() },
                )
                queue[job.id] = job
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore Server 1 downloads", e)
        }
        // Published even after a failed read, so the flow shows whatever was restored.
        _state.value = queue.values.toList()
    }

    private fun jobIdOf(type: String, sourceId: String, season: Int?, episode: Int?) =
        "$type:$sourceId:${season ?: "-"}:${episode ?: "-"}"

    /**
     * Swaps characters not allowed in file names for spaces, collapses runs of spaces, trims and
     * keeps 120 characters, so "Show: Part 1/2" becomes "Show Part 1 2" and a blank result becomes
     * "download".
     */
    private fun safeName(raw: String): String = raw
        .replace(Regex("""[/\\:*?"<>|]"""), " ")
        .replace(Regex("""\s+"""), " ").trim().take(120)
        .ifBlank { "download" }

    /**
     * "bytes 500-999/1000" gives 500; a missing or other header gives null.
     */
    private fun parseRangeStart(header: String?): Long? =
        Regex("""bytes\s+(\d+)-""", RegexOption.IGNORE_CASE)
            .find(header ?: "")?.groupValues?.get(1)?.toLongOrNull()

    private fun parseRangeTotal(header: String?): Long? =
        Regex("""bytes\s+\d+-\d+/(\d+)""", RegexOption.IGNORE_CASE)
            .find(header ?: "")?.groupValues?.get(1)?.toLongOrNull()
}
