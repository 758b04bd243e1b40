/*
 * Keeps the app's torrent download records in memory, keyed by magnet, and stores them as one JSON
 * array in shared preferences. init must run before the rest: it records the application context,
 * loads saved records, adds untracked finished folders found on disk, starts the engine collectors
 * and relaunches paused downloads. Most user actions change the record first, then save and notify
 * listeners, and only then launch engine or disk work on a background IO scope. Engine callbacks
 * match records to engine torrents by torrent id, ignoring case, and move them between
 * DOWNLOADING, PAUSED, DONE and ERROR. The file also copies or deletes video folders left in the
 * older storage root, and formats sizes, speeds and ETAs for display.
 */
package com.valronia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.sydafen.torrentmanager.TorrentDownload
import com.sydafen.torrentmanager.TorrentEngine
import com.sydafen.torrentmanager.TorrentEvent
import com.sydafen.torrentmanager.TorrentForegroundService
import com.sydafen.torrentmanager.TorrentState
import com.valronia.downloadmanager.ReleaseKind
import com.valronia.downloadmanager.parseRelease
import com.valronia.home.HomeViewModel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

// Tracks torrent downloads for the app: records, persistence and torrent engine callbacks.
object DownloadManager {

    private const val TAG            = "DownloadManager"
    /**
     * save writes the whole record list as a single JSON string under PREFS_KEY in this
     * preferences file, and load reads it back from there.
     */
    private const val PREFS_NAME     = "download_records"
    private const val PREFS_KEY      = "downloads_json"
    /**
     * A separate preferences file holds only the flag that dismissDownloadMigration sets;
     * shouldShowDownloadMigration reads it.
     */
    private const val MIGRATION_PREFS = "download_location_migration"
    private const val MIGRATION_NOTICE_DISMISSED = "notice_dismissed"

    internal val videoExts = setOf("", "", "", "", "", "", "", "")

    // All download state, keyed by magnet
    internal val downloads = ConcurrentHashMap<String, ActiveDownload>() // magnet → ActiveDownload
    /**
     * Holds the coroutine that startDownload launches for each magnet. A new start for the same
     * magnet replaces the entry. removeDownload and deleteDownload cancel the job and remove it.
     */
    internal val fetchJobs = ConcurrentHashMap<String, Job>()
    // Smoothed download speed per magnet, used for the ETA
    internal val speedAvg = ConcurrentHashMap<String, Double>()

    // Listeners notified on every state change
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Returns a lambda that unsubscribes the listener. Because the set holds each lambda once,
     * subscribing the same instance twice still needs only one removal.
     */
    fun subscribe(l: () -> Unit): () -> Unit { listeners.add(l); return { listeners.remove(l) } }
    /**
     * Listeners run synchronously on the caller's thread, in turn, over a snapshot taken before
     * the first call.
     */
    internal fun notifyListeners() { listeners.toList().forEach { it() } }

    // App-specific downloads root: <external files>/download, falling back to internal files.
    fun downloadRoot(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "download").also { it.mkdirs() }

    /**
     * Null until init has stored appContext. Callers such as onEngineEvent then have no engine
     * download list to search.
     */
    internal fun engine(): TorrentEngine? = appContext?.let { TorrentEngine.getInstance(it) }
    /**
     * The legacy root is the external files directory itself, which is also the parent of the
     * current download root. That is why the candidate scan has to exclude the download folder. It
     * is null when external storage is unavailable.
     */
    private fun legacyRoot(ctx: Context): File? = ctx.getExternalFilesDir(null)

    /**
     * Every call rescans the legacy root. The notice shows only while it has not been dismissed
     * and at least one candidate exists.
     */
    fun shouldShowDownloadMigration(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(MIGRATION_NOTICE_DISMISSED, false)) return false
        return legacyDownloadCandidates(ctx).isNotEmpty()
    }

    /**
     * apply() writes the flag asynchronously. Once it is set, shouldShowDownloadMigration returns
     * false without scanning.
     */
    fun dismissDownloadMigration(ctx: Context) {
        ctx.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(MIGRATION_NOTICE_DISMISSED, true).apply()
    }

    /**
     * Top-level entries of the old app-specific root (getExternalFilesDir) that contain a
     * video file, excluding the current download root.
     */
    fun legacyDownloadCandidates(ctx: Context): List<File> {
        // Without external storage there is nothing to migrate.
        val legacy = legacyRoot(ctx) ?: return emptyList()
        // Canonical paths are compared so that the current download folder, a child of the legacy
        // root, is never offered as a candidate.
        val current = downloadRoot(ctx).canonicalFile
        // listFiles returns null for an unreadable directory. Entries whose canonicalisation or
        // video scan throws are dropped through getDefault(false).
        return (legacy.listFiles() ?: emptyArray<File>()).filter { item ->
            runCatching { item.canonicalFile != current && hasVideoFile(item) }.getOrDefault(false)
        }
    }

    /** Copies legacy downloads without touching records or torrent engine state. */
    fun copyLegacyDownloads(ctx: Context): Int {
        // downloadRoot creates the target folder if it is missing.
        val target = downloadRoot(ctx)
        var copied = 0
        // A failure in copyRecursively throws out of this loop. The count is then never returned,
        // and entries copied earlier stay in place.
        legacyDownloadCandidates(ctx).forEach { item ->
            val destination = uniqueDestination(target, item.name)
            copyRecursively(item, destination)
            // Counts top-level entries, not individual files.
            copied++
        }
        return copied
    }

    /** Deletes the legacy candidates; returns how many were removed. */
    fun deleteLegacyDownloads(ctx: Context): Int {
        // An entry counts only when deleteRecursively reports full success. A partly deleted entry
        // is not counted, even though some of its contents may already be gone.
        var deleted = 0
        legacyDownloadCandidates(ctx).forEach { item ->
            if (item.deleteRecursively()) deleted++
        }
        return deleted
    }

    /**
     * Checks a file by its lowercased extension against HomeViewModel.VIDEO_EXTENSIONS. A
     * directory matches if any entry inside it matches at any depth.
     */
    private fun hasVideoFile(item: File): Boolean {
        if (item.isFile) return item.extension.lowercase() in HomeViewModel.VIDEO_EXTENSIONS
        if (item.isDirectory) return (item.listFiles() ?: emptyArray()).any(::hasVideoFile)
        return false
    }

    /**
     * Adds a numbered suffix after the full name until the name is free. For example, if "a.mkv"
     * exists the result is "a.mkv (migrated 1)", and if that also exists it is "a.mkv (migrated
     * 2)". Only the top-level name is checked.
     */
    private fun uniqueDestination(parent: File, name: String): File {
        var destination = File(parent, name)
        var suffix = 1
        while (destination.exists()) {
            destination = File(parent, "$name (migrated $suffix)")
            suffix++
        }
        return destination
    }

    /**
     * mkdirs returns false when the directory already exists, so isDirectory is checked too.
     * error() throws IllegalStateException and stops the whole copy.
     */
    private fun copyRecursively(source: File, target: File) {
        if (source.isDirectory) {
            if (!target.mkdirs() && !target.isDirectory) error("Could not create ${target.absolutePath}")
            (source.listFiles() ?: emptyArray()).forEach { copyRecursively(it, File(target, it.name)) }
        } else {
            // The parent folder is created before each file copy. outputStream replaces any
            // existing file at the target.
            val parent = target.parentFile
            if (parent != null && !parent.mkdirs() && !parent.isDirectory) error("Could not create destination folder")
            source.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }

    /**
     * Returns a snapshot list in no guaranteed order.
     */
    fun getAll(): List<ActiveDownload> = downloads.values.toList()
    fun get(magnet: String): ActiveDownload? = downloads[magnet]

    // ── State mutators ────────────────────────────────────────────────────────

    internal fun update(magnet: String, f: (ActiveDownload) -> ActiveDownload) {
        // computeIfPresent applies f atomically for that key. An unknown magnet is a no-op.
        downloads.computeIfPresent(magnet) { _, d -> f(d) }
    }

    /**
     * Posting to the main looper lets this be called from IO threads. Any failure to show the
     * toast is swallowed.
     */
    private fun toast(ctx: Context, msg: String) {
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * True if the selected files fit in the free space of the partition holding the
     * downloads folder. Also true when the free space is unknown (0) or the check fails.
     */
    private fun hasEnoughSpace(ctx: Context, dl: ActiveDownload, picked: IntArray): Boolean = runCatching {
        // Sums the sizes of the files whose index is in picked. When the file list is unknown, the
        // need is 0 and the check passes. Example: picked [0, 2] with sizes 700 MB and 300 MB
        // gives a need of 1,000,000,000 bytes. With 800 MB free the result is false.
        val needed = dl.files?.filter { it.index in picked }?.sumOf { it.size } ?: 0L
        val free = downloadRoot(ctx).usableSpace  // partition holding torrent data
        Log.d(TAG, "Space check: need ${fmtSize(needed)}, free ${fmtSize(free)}")
        // A usableSpace of 0 or less is treated as unknown, so it passes.
        free <= 0L || needed <= free
    }.getOrDefault(true)

    // ── Persistence ───────────────────────────────────────────────────────────

    internal fun save() {
        // Nothing is saved before init has set appContext.
        val ctx = appContext ?: return
        val arr = JSONArray()
        downloads.values.forEach { d ->
            arr.put(JSONObject().apply {
                put("magnet",         d.magnet)
                put("title",          d.title)
                // Nullable fields are stored as sentinels: an empty string for text and -1 for
                // season and episode. load turns these back into null. Speed, peers, ETA, the file
                // list and per-file progress are not persisted.
                put("torrentId",      d.torrentId ?: "")
                put("percent",        d.percent)
                put("downloaded",     d.downloaded)
                put("totalSize",      d.totalSize)
                put("status",         d.status.name)
                put("folder",         d.folder ?: "")
                put("season",         d.season ?: -1)
                put("episode",        d.episode ?: -1)
                put("errorMessage",   d.errorMessage ?: "")
                put("selectedFileIndices", JSONArray().apply { d.selectedFileIndices.forEach { put(it) } })
                put("pausedFileIndices", JSONArray().apply { d.pausedFileIndices.forEach { put(it) } })
                put("deletedFileIndices", JSONArray().apply { d.deletedFileIndices.forEach { put(it) } })
                put("downloadedFileIndices", JSONArray().apply {
                    d.downloadedFileIndices.forEach { put(it) }
                })
            })
        }
        // Each call rewrites the whole list. apply() commits asynchronously.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_KEY, arr.toString()).apply()
    }

    /**
     * A missing key gives an empty set. Any non-integer element makes getInt throw, and the whole
     * set then falls back to empty.
     */
    private fun JSONObject.indices(key: String): Set<Int> = runCatching {
        val arr = optJSONArray(key) ?: JSONArray()
        (0 until arr.length()).map(arr::getInt).toSet()
    }.getOrDefault(emptySet())

    private fun load(ctx: Context) {
        // With no saved value, an empty JSON array is parsed, so no records are loaded.
        val raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, "[]") ?: "[]"
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                try {
                    val o = arr.getJSONObject(i)
                    // getString throws when the key is missing. The catch below then skips only
                    // that record, not the rest of the list.
                    val magnet = o.getString("magnet")
                    // An unknown status name restores the record as ERROR.
                    val saved = runCatching { ActiveDownload.Status.valueOf(o.getString("status")) }
                        .getOrDefault(ActiveDownload.Status.ERROR)
                    // errorMessage is a required key. An empty string becomes null.
                    var restoredError: String? = o.getString("errorMessage").ifEmpty { null }

                    val selectedFileIndices = o.indices("selectedFileIndices")
                    val deletedFileIndices = o.indices("deletedFileIndices")
                    // Backward compatibility: before the extra key existed,
                    // "done" meant the selected set was complete.
                    var downloadedFileIndices = o.indices("downloadedFileIndices")
                    // Example: an old DONE record with selected {1,2,3}, deleted {2} and no
                    // downloaded key is restored with downloaded {1,3}.
                    if (downloadedFileIndices.isEmpty() && saved == ActiveDownload.Status.DONE) {
                        downloadedFileIndices = selectedFileIndices - deletedFileIndices
                    }

                    // fetchJobs are not persisted, so a record that was fetching or selecting has
                    // nothing to continue. It becomes ERROR with a retry message.
                    val restoredStatus = when (saved) {
                        ActiveDownload.Status.DONE -> ActiveDownload.Status.DONE
                        ActiveDownload.Status.ERROR -> ActiveDownload.Status.ERROR
                        // A download that was running or paused is restored as paused.
                        ActiveDownload.Status.DOWNLOADING,
                        ActiveDownload.Status.PAUSED -> ActiveDownload.Status.PAUSED
                        else -> {
                            restoredError = "Interrupted, please retry"
                            ActiveDownload.Status.ERROR
                        }
                    }

                    // Fields that are not stored take ActiveDownload's defaults. If a magnet
                    // appears more than once, the later entry wins.
                    downloads[magnet] = ActiveDownload(
                        magnet                   = magnet,
                        title                    = o.getString("title"),
                        torrentId                = o.getString("torrentId").ifEmpty { null },
                        percent                  = o.getDouble("percent"),
                        downloaded               = o.getLong("downloaded"),
                        totalSize                = o.getLong("totalSize"),
                        folder                   = o.getString("folder").ifEmpty { null },
                        season                   = o.getInt("season").let { if (it < 0) null else it },
                        episode                  = o.getInt("episode").let { if (it < 0) null else it },
                        errorMessage             = restoredError,
                        selectedFileIndices      = selectedFileIndices,
                        pausedFileIndices        = o.indices("pausedFileIndices"),
                        deletedFileIndices       = deletedFileIndices,
                        downloadedFileIndices    = downloadedFileIndices,
                        status                   = restoredStatus
                    )
                } catch (e: Exception) { Log.e(TAG, "Failed to load prefs", e); continue }
            }
        } catch (e: Exception) { Log.e(TAG, "Failed to load prefs", e) }
    }

    /**
     * Recovers finished downloads from disk: every folder under the download root that
     * holds a video file and isn't tracked yet becomes a DONE record.
     */
    private fun recoverFromDisk(ctx: Context) {
        // An unreadable or missing root recovers nothing.
        val children = downloadRoot(ctx).listFiles() ?: return
        for (child in children) {
            if (!child.isDirectory) continue
            // Walks the whole subtree, so a video at any depth counts.
            val hasVideo = child.walkTopDown().any { it.isFile && it.extension.lowercase() in HomeViewModel.VIDEO_EXTENSIONS }
            if (!hasVideo) continue
            // Skips folders that a record already points to. The comparison is an exact match of
            // absolutePath strings.
            if (downloads.values.any { it.folder == child.absolutePath }) continue
            val key = "disk://${child.absolutePath}"
            downloads[key] = ActiveDownload(
                magnet = key,
                title = child.name,
                percent = 100.0,
                status = ActiveDownload.Status.DONE,
                folder = child.absolutePath
            )
        }
    }

    // ── Foreground service / engine readiness ─────────────────────────────────

    // Starts the foreground service (or the engine directly if that fails) and waits up to
    // 15 s for the engine to run. Returns whether it is running.
    internal suspend fun ensureStarted(ctx: Context): Boolean {
        val engine = TorrentEngine.getInstance(ctx)
        try {
            // If the service start throws, the engine is started directly. Whether the engine ends
            // up running is decided only by the checks below.
            TorrentForegroundService.start(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "Foreground service start failed, starting engine directly", e)
            if (!engine.isRunning.value) {
                // Errors from the direct start are swallowed. The wait below then reports false.
                runCatching { engine.start() }
            }
        }
        if (engine.isRunning.value) return true
        // first { it } suspends until isRunning emits true. The timeout turns into null, which
        // gives false.
        return withTimeoutOrNull(15000L) { engine.isRunning.first { it } } != null
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Volatile private var appContext: Context? = null
    @Volatile private var registered = false
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the others. Dispatchers.IO
     * suits the disk and engine work launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        // The context is refreshed even on repeat calls that return early.
        appContext = context.applicationContext
        if (registered) return
        registered = true
        // load runs before recoverFromDisk, so folders that loaded records already point to are
        // not added again as disk records.
        load(context.applicationContext)
        recoverFromDisk(context.applicationContext)
        val engine = TorrentEngine.getInstance(context.applicationContext)

        // Watch the engine's downloads and events
        scope.launch { collectEvents(engine) }
        // The two collectors run concurrently and independently for the life of the scope.
        scope.launch { collectDownloads(engine) }

        // Resume PAUSED downloads that already have a torrent id
        val paused = downloads.values.filter {
            // load turns DOWNLOADING into PAUSED, so this list also covers downloads that were
            // running when the app last stopped. Records without a torrent id cannot be reconciled
            // with the engine.
            it.status == ActiveDownload.Status.PAUSED && it.torrentId != null
        }
        if (paused.isNotEmpty()) {
            scope.launch { reconcileDownloads(context.applicationContext, paused, engine) }
        }
    }

    // ── Engine callbacks ──────────────────────────────────────────────────────

    internal fun fail(magnet: String, message: String) {
        // Dropping the speed average means a later ETA starts from a fresh sample. For an unknown
        // magnet the update does nothing, but the save and notify still run.
        speedAvg.remove(magnet)
        update(magnet) {
            it.copy(speed = 0L, etaSeconds = 0L, status = ActiveDownload.Status.ERROR, errorMessage = message)
        }
        save(); notifyListeners()
    }

    // ETA from an exponential moving average of the download speed (80 % old, 20 % new).
    private fun smoothedEta(magnet: String, speed: Long, remaining: Long): Long {
        // Example: a previous average of 1000 B/s and a new speed of 2000 give an average of 1200.
        // With 12,000,000 bytes remaining the ETA is 10,000 s. With no previous value, or a
        // previous value of 0, the current speed is used as is.
        val prev = speedAvg[magnet]
        val avg = if (prev != null && prev > 0.0) prev * 0.8 + speed * 0.2 else speed.toDouble()
        speedAvg[magnet] = avg
        // An average of 1 B/s or less, or nothing remaining, yields 0. fmtEta treats 0 as no
        // estimate.
        return if (avg > 1.0 && remaining > 0L) (remaining / avg).toLong() else 0L
    }

    /**
     * Compares every engine torrent with every record that has a matching torrent id. It works
     * over a snapshot of the entries and saves once at the end if anything changed.
     */
    internal fun onEngineDownloads(list: List<TorrentDownload>) {
        var changed = false
        for (td in list) {
            // The engine's ERROR state is never applied to records here.
            if (td.state == TorrentState.ERROR) continue
            for ((magnet, dl) in downloads.entries.toList()) {
                val torrentId = dl.torrentId
                // Only records in DOWNLOADING or PAUSED are updated. DONE, ERROR, FETCHING and
                // SELECTING records, and records without a torrent id, are left alone.
                if (torrentId == null || !torrentId.equals(td.torrentId, ignoreCase = true) ||
                    (dl.status != ActiveDownload.Status.DOWNLOADING && dl.status != ActiveDownload.Status.PAUSED)
                ) continue
                // Both the state and isFinished must agree. markDone updates every record with
                // this id. Later snapshot entries with the same id call it again, find those
                // records DONE and change nothing.
                if ((td.state == TorrentState.FINISHED || td.state == TorrentState.SEEDING) && td.isFinished) {
                    markDone(torrentId, td)
                    continue
                }
                // When the engine's name is blank or equals the torrent id, the stored folder is
                // kept.
                val folder = if (td.name.isNotBlank() && td.name != td.torrentId)
                    File(td.savePath, td.name).absolutePath else dl.folder
                val paused = td.state == TorrentState.PAUSED
                // An engine total of 0 keeps the previously known size.
                val total = if (td.totalWanted > 0L) td.totalWanted else dl.totalSize
                // Pausing drops the average, so the ETA after a resume starts from the first new
                // speed sample.
                val eta = if (paused) {
                    speedAvg.remove(magnet)
                    0L
                } else {
                    // A remaining value of zero or less gives an ETA of 0 in smoothedEta.
                    smoothedEta(magnet, td.downloadSpeed, total - td.totalWantedDone)
                }
                // Files whose bytes are all present count as downloaded
                val complete = (dl.files ?: emptyList()).filter { f ->
                    f.size > 0L && (td.fileProgress[f.index] ?: 0L) >= f.size
                }.map { it.index }
                // The record's files are counted complete once the engine reports at least their
                // size in bytes. Zero-size files never count. Indices are only ever added to
                // downloadedFileIndices here, never removed.
                val updated = dl.copy(
                    percent = td.progress.toDouble(),
                    speed = td.downloadSpeed,
                    peers = td.peers,
                    downloaded = td.totalWantedDone,
                    totalSize = total,
                    etaSeconds = eta,
                    downloadedFileIndices = dl.downloadedFileIndices + complete,
                    fileProgress = td.fileProgress,
                    status = if (paused) ActiveDownload.Status.PAUSED else ActiveDownload.Status.DOWNLOADING,
                    folder = folder
                )
                // Only over the record read above: one marked done or paused meanwhile stays so.
                if (updated != dl && downloads.replace(magnet, dl, updated)) {
                    changed = true
                }
            }
        }
        // One save and one notification cover the whole engine list.
        if (changed) { save(); notifyListeners() }
    }

    internal fun onEngineEvent(event: TorrentEvent) {
        if (event is TorrentEvent.Finished) {
            // The finished torrent's details come from the engine's current list. If the engine is
            // missing or the torrent is not in the list, td is null and markDone keeps the
            // record's folder.
            val td = engine()?.downloads?.value?.firstOrNull {
                it.torrentId.equals(event.torrentId, ignoreCase = true)
            }
            markDone(event.torrentId, td)
            return
        }
        if (event is TorrentEvent.Error) {
            var changed = false
            for ((magnet, dl) in downloads.entries.toList()) {
                // A record without a torrent id never matches. Any status except DONE, including
                // PAUSED and FETCHING, is switched to ERROR.
                if (dl.torrentId.equals(event.torrentId, ignoreCase = true) &&
                    dl.status != ActiveDownload.Status.DONE
                ) {
                    speedAvg.remove(magnet)
                    // A plain put, unlike the conditional replace in onEngineDownloads, so it
                    // overwrites whatever the record held.
                    downloads[magnet] = dl.copy(
                        speed = 0L, etaSeconds = 0L,
                        status = ActiveDownload.Status.ERROR,
                        errorMessage = event.message
                    )
                    changed = true
                }
            }
            if (changed) { save(); notifyListeners() }
        }
    }

    private fun markDone(torrentId: String, td: TorrentDownload?) {
        // The finished folder is the engine's save path joined with the torrent name. Without
        // engine details the record's folder stays.
        val finishedFolder = td?.let { File(it.savePath, it.name).absolutePath }
        var changed = false
        for ((magnet, dl) in downloads.entries.toList()) {
            if (dl.torrentId.equals(torrentId, ignoreCase = true) && dl.status != ActiveDownload.Status.DONE) {
                speedAvg.remove(magnet)
                // Example: downloaded {1}, selected {1,2,3} and deleted {3} give downloaded {1,2}.
                downloads[magnet] = dl.copy(
                    percent = 100.0,
                    speed = 0L,
                    etaSeconds = 0L,
                    downloadedFileIndices =
                        (dl.downloadedFileIndices + dl.selectedFileIndices) - dl.deletedFileIndices,
                    status = ActiveDownload.Status.DONE,
                    folder = finishedFolder ?: dl.folder,
                    errorMessage = null
                )
                changed = true
            }
        }
        if (changed) {
            save(); notifyListeners()
            // markDoneRemoval runs in the background only when at least one record actually
            // changed to DONE.
            scope.launch { markDoneRemoval(torrentId) }
        }
    }

    // ── Start download ────────────────────────────────────────────────────────

    fun startDownload(
        context: Context, magnet: String, title: String,
        season: Int? = null, episode: Int? = null,
        autoSelect: Boolean = false // batch: no file picker
    ) {
        Log.d(TAG, "startDownload: magnet=$magnet, title=$title")
        // init makes sure saved records are loaded before the existing record is checked.
        init(context)
        val existing = downloads[magnet]
        // A repeat start for a magnet that is fetching, selecting, downloading or paused is
        // ignored. DONE and ERROR records are started again.
        if (existing != null && existing.status in listOf(
                ActiveDownload.Status.FETCHING, ActiveDownload.Status.SELECTING,
                ActiveDownload.Status.DOWNLOADING, ActiveDownload.Status.PAUSED)) return

        val ctx  = context.applicationContext
        // Example: an existing DONE record with selected {0,1}, downloaded {} and deleted {1}
        // carries {0} forward. For a record that is not DONE, only its downloaded set minus its
        // deleted set is kept.
        val done = existing?.let {
            (it.downloadedFileIndices +
                if (it.status == ActiveDownload.Status.DONE) it.selectedFileIndices
                else emptySet<Int>()) - it.deletedFileIndices
        } ?: emptySet()

        // The new record keeps only the file list, the folder and the carried-forward done set.
        // All other fields take ActiveDownload's defaults, so the old torrentId and the selected,
        // paused and deleted sets are not carried over.
        downloads[magnet] = ActiveDownload(
            magnet = magnet, title = title, season = season, episode = episode,
            files = existing?.files,
            downloadedFileIndices = done,
            folder = existing?.folder
        )
        save(); notifyListeners()

        // The job is stored so that remove and delete can cancel it. The previous record is passed
        // in so the job can see what came before.
        fetchJobs[magnet] = scope.launch {
            startDownloadJob(ctx, magnet, existing, autoSelect)
        }
    }

    // ── Map existing downloaded files to a torrent's wanted files.
    // A file counts as already downloaded only if a file of at least its size exists on disk.

    internal fun findCompletedTorrentFiles(
        ctx: Context,
        folderPath: String?,
        files: List<TorrentFile>
    ): Set<Int> {
        val root = downloadRoot(ctx)
        // The folder is searched only if it exists as a directory.
        val folder = folderPath?.let(::File)?.takeIf(File::isDirectory)
        return files.filter { wanted ->
            if (wanted.size <= 0L) return@filter false
            // Backslashes become slashes and leading slashes are dropped, so the path resolves
            // under the base directory. For example, "\Show\S01E01.mkv" becomes "Show/S01E01.mkv".
            val normalizedPath = wanted.path.replace('\\', '/').trimStart('/')
            val exactPaths = listOfNotNull(
                File(root, normalizedPath),
                folder?.let { File(it, normalizedPath) },
                folder?.let { File(it, wanted.name) }
            )
            // First checks three exact locations: the path under the root, the path under the
            // folder, and the bare name directly in the folder.
            if (exactPaths.any { it.isFile && it.length() >= wanted.size }) return@filter true
            // Falls back to any file in the folder tree with the same name, ignoring case, and a
            // large enough length. With no folder the result is false.
            folder?.walkTopDown()?.any {
                it.isFile && it.name.equals(wanted.name, ignoreCase = true) &&
                    it.length() >= wanted.size
            } ?: false
        }.map(TorrentFile::index).toSet()
    }

    // ── Batch download ────────────────────────────────────────────────────────

    // Start a batch of episode downloads, starting at most [maxActive] right away; the rest
    // are fed in by a background coroutine. Episodes start with autoSelect = true (no picker).
    fun startBatch(context: Context, items: List<BatchItem>, maxActive: Int = 1) {
        if (items.isEmpty()) return
        val ctx = context.applicationContext
        // The set of all magnets in the batch lets the background feeder count how many of them
        // are active through activeCount.
        val batchMagnets = items.map { it.magnet }.toSet()
        // take throws for a negative maxActive. With 0, nothing starts here and every item is
        // queued.
        items.take(maxActive).forEach {
            startDownload(ctx, it.magnet, it.title, it.season, it.episode, autoSelect = true)
        }
        val queue = items.drop(maxActive)
        if (queue.isNotEmpty()) {
            // The fully qualified name calls the package-level startBatch, not this member, so the
            // call does not recurse.
            scope.launch { com.valronia.startBatch(queue, batchMagnets, maxActive, ctx) }
        }
    }

    // ── Episode-pack helpers ──────────────────────────────────────────────────

    // Number of batch episodes currently being fetched or downloaded.
    internal fun activeCount(magnets: Set<String>): Int = downloads.values.count {
        // SELECTING and PAUSED episodes do not count toward the active limit.
        it.magnet in magnets && (it.status == ActiveDownload.Status.FETCHING ||
            it.status == ActiveDownload.Status.DOWNLOADING)
    }

    // True when the file list looks like an episode pack (>1 file, every file parses as a series
    // episode).
    internal fun isEpisodePack(files: List<TorrentFile>): Boolean =
        files.size > 1 && files.all { parseRelease(it.name).kind == ReleaseKind.EPISODE }

    // Natural season/episode order for pack file lists and selection.
    internal fun orderEpisodes(files: List<TorrentFile>): List<TorrentFile> =
        compareBy<TorrentFile> { parseRelease(it.name).season ?: 0 }
            .thenBy { parseRelease(it.name).episode ?: 0 }
            .thenBy { it.name }
            .let { files.sortedWith(it) }

    // ── File selection ────────────────────────────────────────────────────────

    fun confirmFileSelection(context: Context, magnet: String, selectedIndices: IntArray) {
        // A record that is missing, or that has no torrent id yet, ignores the selection silently.
        val dl = downloads[magnet] ?: return
        if (dl.torrentId == null) return
        // The space check runs before any change. On failure only a toast is shown, and the record
        // stays as it is.
        if (!hasEnoughSpace(context, dl, selectedIndices)) {
            toast(
                context,
                "Umm, you seem not to have enough storage to download the selected movie. Delete some movies from the app or your phone and try again."
            )
            return
        }
        val ctx = context.applicationContext
        val selected = selectedIndices.toSet()
        // Clearing fileProgress drops per-file progress from earlier selections. The record shows
        // DOWNLOADING before the engine work starts, and the background job receives the record as
        // it was before this update.
        update(magnet) {
            it.copy(
                selectedFileIndices = selected,
                fileProgress = emptyMap(),
                status = ActiveDownload.Status.DOWNLOADING,
                errorMessage = null
            )
        }
        save(); notifyListeners()
        scope.launch { runConfirmFileSelection(ctx, magnet, dl, selectedIndices, selected) }
    }

    // Forget a downloaded episode in the record only; its files and engine state are left as they are.
    fun forgetDownloadedEpisode(magnet: String, fileIndex: Int) {
        // An unknown magnet leaves nothing to update, but the save and notify still run.
        update(magnet) {
            it.copy(
                deletedFileIndices = it.deletedFileIndices + fileIndex,
                downloadedFileIndices = it.downloadedFileIndices - fileIndex
            )
        }
        save(); notifyListeners()
    }

    // Best-effort disk removal of one torrent file. Only paths below the download root
    // may be touched, and empty parent folders are pruned.
    internal fun deleteTorrentFileFromDisk(
        ctx: Context,
        dl: ActiveDownload,
        torrentFile: TorrentFile
    ): Boolean {
        // Every comparison below uses the canonical root, so symlinks and ".." segments cannot
        // slip past the prefix check.
        val root = runCatching { downloadRoot(ctx).canonicalFile }.getOrNull() ?: return false
        // The trailing separator stops a sibling folder that shares the root's name prefix from
        // matching. It also leaves the root itself outside the allowed area.
        val prefix = root.path + File.separator
        val normalizedPath = torrentFile.path.replace('\\', '/').trimStart('/')
        val folderCanonical = dl.folder?.let { runCatching { File(it).canonicalFile }.getOrNull() }

        // These are the same three locations that findCompletedTorrentFiles checks, canonicalised
        // and with duplicates removed.
        val exactCandidates = listOfNotNull(
            runCatching { File(root, normalizedPath).canonicalFile }.getOrNull(),
            folderCanonical?.let { runCatching { File(it, normalizedPath).canonicalFile }.getOrNull() },
            folderCanonical?.let { runCatching { File(it, torrentFile.name).canonicalFile }.getOrNull() }
        ).distinctBy { it.absolutePath }
        // The folder walk is allowed only when the folder lies inside the root.
        val safeFolder = folderCanonical?.takeIf {
            it.isDirectory && it.canonicalPath.startsWith(prefix)
        }

        // In the fallback walk, a size of 0 or less accepts a file of any length.
        val resolved = exactCandidates.firstOrNull { it.isFile && it.canonicalPath.startsWith(prefix) }
            ?: safeFolder?.walkTopDown()?.firstOrNull {
                it.isFile && it.name.equals(torrentFile.name, ignoreCase = true) &&
                    (torrentFile.size <= 0L || it.length() >= torrentFile.size)
            }
        // Nothing found on disk counts as success.
        if (resolved == null) return true

        val file = runCatching { resolved.canonicalFile }.getOrNull() ?: return false
        // The resolved file is canonicalised again and checked against the prefix before it is
        // deleted.
        if (!file.canonicalPath.startsWith(prefix) || !file.delete()) return false
        var parent = file.parentFile
        // Deletes empty parent folders upward and stops at the first one outside the root, so the
        // root itself is never removed. A folder whose listFiles returns null also counts as empty
        // here.
        while (parent != null) {
            val canonicalParent = parent.canonicalPath
            if (!canonicalParent.startsWith(prefix)) break
            val children = parent.listFiles()
            if (!children.isNullOrEmpty()) break
            parent.delete()
            parent = parent.parentFile
        }
        return true
    }

    // ── Pause ─────────────────────────────────────────────────────────────────

    fun pauseDownload(context: Context, magnet: String) {
        // Without a torrent id nothing happens, not even a change to the record.
        val dl = downloads[magnet] ?: return
        val torrentId = dl.torrentId ?: return
        speedAvg.remove(magnet)
        // The record shows PAUSED at once. The engine is paused afterwards through the
        // package-level pauseDownload.
        update(magnet) { it.copy(speed = 0L, etaSeconds = 0L, status = ActiveDownload.Status.PAUSED) }
        save(); notifyListeners()
        scope.launch { com.valronia.pauseDownload(context.applicationContext, torrentId) }
    }

    // ── Episode-level pause / resume / delete (multi-episode pack) ────────────
    // These act on a TORRENT FILE INDEX (episode) inside one magnet/torrent, unlike the
    // magnet-level pauseDownload/removeDownload which act on the whole torrent.

    // Mark one episode paused and pause it in the engine.
    fun pauseEpisode(context: Context, magnet: String, fileIndex: Int) {
        val dl = downloads[magnet] ?: return
        // Episodes that have been deleted cannot be paused or resumed.
        if (fileIndex in dl.deletedFileIndices) return
        val pausedFileIndices = dl.pausedFileIndices + fileIndex
        update(magnet) { it.copy(pausedFileIndices = pausedFileIndices) }
        save(); notifyListeners()
        // The paused mark is saved even when the torrent id is missing. Only the engine call is
        // skipped.
        val torrentId = dl.torrentId ?: return
        scope.launch { com.valronia.pauseEpisode(context.applicationContext, torrentId, fileIndex) }
    }

    // Clear the paused mark and resume the episode in the engine.
    fun resumeEpisode(context: Context, magnet: String, fileIndex: Int) {
        val dl = downloads[magnet] ?: return
        if (fileIndex in dl.deletedFileIndices) return
        update(magnet) { it.copy(pausedFileIndices = it.pausedFileIndices - fileIndex) }
        save(); notifyListeners()
        val torrentId = dl.torrentId ?: return
        scope.launch { com.valronia.resumeEpisode(context.applicationContext, torrentId, fileIndex) }
    }

    // Delete one episode and remember it as deleted. The whole row is flagged for removal
    // once every selected episode has been deleted.
    fun deleteEpisode(context: Context, magnet: String, fileIndex: Int) {
        val dl = downloads[magnet] ?: return
        if (fileIndex in dl.deletedFileIndices) return
        val deletedFileIndices = dl.deletedFileIndices + fileIndex
        // Example: with selected {1,2} and deleted {1}, deleting 2 gives {1,2}, which contains
        // every selected index, so removeRow is true. An empty selection never removes the row.
        val removeRow = dl.selectedFileIndices.isNotEmpty() &&
            deletedFileIndices.containsAll(dl.selectedFileIndices)
        // This value is computed from the record as it was before the update and handed to the
        // background job.
        val remainingDownloaded = dl.downloadedFileIndices - fileIndex
        // Null when the record's file list is unknown or has no file with this index.
        val torrentFile = dl.files?.firstOrNull { it.index == fileIndex }

        // Update the record first; engine and disk cleanup run in the background.
        update(magnet) {
            it.copy(
                pausedFileIndices = it.pausedFileIndices - fileIndex,
                deletedFileIndices = deletedFileIndices,
                downloadedFileIndices = it.downloadedFileIndices - fileIndex
            )
        }
        save(); notifyListeners()
        scope.launch {
            runDeleteEpisode(
                context.applicationContext, dl, torrentFile, fileIndex,
                removeRow, magnet, remainingDownloaded
            )
        }
    }

    // ── Resume ────────────────────────────────────────────────────────────────

    fun resumeDownload(context: Context, magnet: String) {
        val dl = downloads[magnet] ?: return
        val torrentId = dl.torrentId ?: return
        // Only the status changes. Speed and ETA keep their old values until the engine reports
        // again.
        update(magnet) { it.copy(status = ActiveDownload.Status.DOWNLOADING) }
        save(); notifyListeners()
        scope.launch { com.valronia.resumeDownload(context.applicationContext, magnet, torrentId) }
    }

    // ── Retry: re-fetch a failed magnet ───────────────────────────────────────
    fun retryDownload(context: Context, magnet: String) {
        val dl = downloads[magnet] ?: return
        // Only ERROR records can be retried. init makes sure records are loaded and the collectors
        // are running.
        if (dl.status != ActiveDownload.Status.ERROR) return
        init(context)
        val ctx = context.applicationContext
        scope.launch { com.valronia.retryDownload(ctx, dl, magnet) }
    }

    // ── Remove ────────────────────────────────────────────────────────────────

    fun removeDownload(context: Context, magnet: String) {
        // The pending fetch coroutine is cancelled before the record disappears.
        fetchJobs.remove(magnet)?.cancel()
        speedAvg.remove(magnet)
        // If there is no record, the function stops here, after cancelling the job.
        val dl = downloads.remove(magnet) ?: return
        save(); notifyListeners()
        val torrentId = dl.torrentId
        // Records without a torrent id, such as disk-recovered ones, need no engine call.
        if (torrentId != null) {
            val ctx = context.applicationContext
            scope.launch { com.valronia.removeDownload(ctx, torrentId) }
        }
    }

    // ── Delete: engine data and the downloaded folder ─────────────────────────
    fun deleteDownload(context: Context, magnet: String) {
        fetchJobs.remove(magnet)?.cancel()
        speedAvg.remove(magnet)
        val dl = downloads.remove(magnet) ?: return
        save(); notifyListeners()
        val ctx = context.applicationContext
        // The engine cleanup and the folder deletion run independently of each other.
        dl.torrentId?.let { tid -> scope.launch { runDeleteDownload(ctx, tid) } }
        val folder = dl.folder
        if (folder != null) {
            // The legacy root is allowed as well, so folders in the older location can still be
            // deleted.
            val roots = listOfNotNull(downloadRoot(context), legacyRoot(context))
            // A plain thread keeps the recursive delete off the caller's thread.
            Thread { deleteFolderInside(folder, roots) }.start()
        }
    }

    private fun deleteFolderInside(path: String, roots: List<File>) {
        val f = File(path)
        // The path must lie strictly below one of the roots, compared as canonical paths with a
        // trailing separator. A root itself is never deleted.
        val allowed = roots.any { f.canonicalPath.startsWith(it.canonicalPath + File.separator) }
        if (!allowed) return
        if (f.exists()) f.deleteRecursively()
    }

    // Single-file delete (FilesScreen) — confined to download root or cache
    fun deleteFile(context: Context, file: File): Boolean {
        // Besides the download roots, files under the cache directory may be deleted too.
        val cache = context.cacheDir
        // Safety: only allow paths under a managed root (download, legacy or cache).
        // Compare canonical paths so startsWith can't be fooled by "..", symlinks, or
        // a "/data/.../files-evil" sibling that shares a raw string prefix.
        val inRoot = runCatching {
            listOfNotNull(downloadRoot(context), legacyRoot(context)).any {
                // The equality case accepts a root folder itself. File.delete only removes a
                // directory if it is empty.
                file.canonicalPath.startsWith(it.canonicalPath + File.separator) ||
                    file.canonicalPath == it.canonicalPath
            }
        }.getOrDefault(false)
        val inCache = runCatching {
            file.canonicalPath.startsWith(cache.canonicalPath + File.separator)
        }.getOrDefault(false)
        if (!inRoot && !inCache) { Log.w(TAG, "Refusing to delete file outside app dirs: ${file.absolutePath}"); return false }
        // A file that is already missing counts as deleted.
        if (!file.exists()) return true
        return runCatching { file.delete() }.getOrDefault(false)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    fun fmtSize(bytes: Long): String = when {
        // The thresholds are powers of 1000. The byte count is divided as a Double by the matching
        // unit, so 1,500,000 bytes takes the second branch with 1.5.
        bytes >= 1_000_000_000 -> "".format(bytes / 1_000_000_000.0)
        bytes >= 1_000_000     -> "".format(bytes / 1_000_000.0)
        bytes >= 1_000         -> "".format(bytes / 1_000.0)
        else                   -> "$bytes" + ""
    }

    // formats a speed given in bytes per second
    fun fmtSpeed(bps: Long): String = when {
        // Uses the same 1000-based steps as fmtSize, applied to bytes per second.
        bps >= 1_000_000       -> "".format(bps / 1_000_000.0)
        bps >= 1_000           -> "".format(bps / 1_000.0)
        else                   -> "$bps" + ""
    }

    // formats a remaining time given in seconds
    fun fmtEta(seconds: Long): String {
        // Zero or negative seconds, which smoothedEta uses for an unknown ETA, take the early
        // return.
        if (seconds <= 0) return ""
        val m = 60L
        val h = 3_600L
        val d = 86_400L
        return when {
            seconds < m -> "<1 min left"
            seconds < h -> "${seconds / m} min left"
            // Example: 3,725 s is 1 hour and 125 s more, giving 1 and 2 min. 90,000 s reaches the
            // last branch as 1 day and 1 h.
            seconds < d -> "${seconds / h}" + "" + "${(seconds % h) / m} min left"
            else        -> "${seconds / d}" + "" + "${(seconds % d) / h} h left"
        }
    }
}
