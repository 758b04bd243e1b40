/*
 * Wraps an embedded torrent engine as a TorrentSession by keeping one download record per torrent
 * id in a map and republishing that map as state flows after every change. start launches a loop
 * that, about once a second, folds each engine snapshot into the map. Engine listener callbacks
 * and the public control methods patch single records through mutate. Polls, callbacks and
 * removals all work under one shared lock, so they never interleave. Add and fetch calls require
 * start first. stop cancels polling, stops the engine and clears every record.
 */
package com.sydafen.torrentmanager

import android.content.Context
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.libtorrent4j.Priority

/**
 * [TorrentSession] backed by [TorrentCore] (embedded libtorrent4j).
 *
 * A background poll loop (≈1 s) reads [TorrentCore.snapshot] on the
 * [dispatcher] and folds the results into the exposed flows.
 */
class LibTorrentSession(
    private val appContext: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : TorrentSession {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope; the poll loop is
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Serialises start and stop only, so two concurrent start calls cannot start the core twice.
     * Record updates use the separate lock instead.
     */
    private val lifecycle = Mutex()
    private var pollJob: Job? = null
    /**
     * Guards downloadsMap, confirmed and publish as one unit. A concurrent map alone does not make
     * the read-modify-write in tick atomic against mutate or remove.
     */
    private val lock = Any()

    /**
     * Resume files live here as "<id>.fastresume"; start creates the directory.
     */
    private val fastResumeRoot = File(appContext.filesDir, "fastresume")
    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the internal files
     * dir is used instead.
     */
    private val defaultSavePath = File(
        appContext.getExternalFilesDir(null) ?: appContext.filesDir,
        "download"
    )

    // id -> latest download state, plus ids whose session is confirmed.
    private val downloadsMap = ConcurrentHashMap<String, TorrentDownload>()
    /**
     * Only ids in this set get StateChanged events from tick. Ids are added when file priorities
     * are given, when files are selected, or when tick first sees an untracked id. remove deletes
     * an id and stop clears the set.
     */
    private val confirmed = ConcurrentHashMap.newKeySet<String>()

    private val _downloads = MutableStateFlow<List<TorrentDownload>>(emptyList())
    override val downloads: StateFlow<List<TorrentDownload>> = _downloads.asStateFlow()

    private val _states = MutableStateFlow<Map<String, TorrentState>>(emptyMap())
    override val states: StateFlow<Map<String, TorrentState>> = _states.asStateFlow()

    private val _isRunning = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /**
     * The buffer lets non-suspending callbacks emit with tryEmit. When slow collectors have filled
     * all 64 slots, tryEmit returns false and the event is dropped, since no result is checked.
     */
    private val _events = MutableSharedFlow<TorrentEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TorrentEvent> = _events.asSharedFlow()

    private val core = TorrentCore(appContext.filesDir, defaultSavePath, object : TorrentCore.Listener {
        override fun onMetadata(id: String, files: List<TorrentCore.FileEntry>) {
            // Recompute the wanted byte total from the resolved files.
            val infos = files.map { it.toInfo() }
            // Example: files of 100 and 250 bytes give totalWanted 350. Every file counts, because
            // toInfo marks all files selected.
            mutate(id) { it.copy(totalWanted = infos.sumOf { f -> f.size }) }
            // Unlike the other callbacks, this event is emitted even when mutate found no record
            // for the id.
            _events.tryEmit(TorrentEvent.MetadataLoaded(id, infos))
        }

        override fun onFinished(id: String) {
            // The next tick replaces progress, speed and state with the engine's own snapshot
            // values.
            val updated = mutate(id) { it.copy(state = TorrentState.FINISHED, progress = 100f, downloadSpeed = 0L) }
            if (updated != null) _events.tryEmit(TorrentEvent.Finished(id))
        }

        override fun onError(id: String, message: String) {
            val updated = mutate(id) { it.copy(state = TorrentState.ERROR) }
            if (updated != null) _events.tryEmit(TorrentEvent.Error(id, message))
        }

        override fun onPaused(id: String) {
            val updated = mutate(id) { it.copy(state = TorrentState.PAUSED) }
            if (updated != null) _events.tryEmit(TorrentEvent.Paused(id))
        }

        // This callback leaves the record's state alone; the next tick or resume() updates it.
        override fun onResumed(id: String) {
            // Only report resumes for torrents this session already tracks.
            if (downloadsMap.containsKey(id)) {
                _events.tryEmit(TorrentEvent.Resumed(id))
            }
        }
    })

    // --- Lifecycle ----------------------------------------------------------

    override suspend fun start() {
        lifecycle.withLock {
            // This check-then-act is only atomic because it runs under the lifecycle mutex.
            if (_isRunning.value) return
            // Directory creation and core start do blocking I/O, so they run on the dispatcher.
            withContext(dispatcher) {
                fastResumeRoot.mkdirs()
                defaultSavePath.mkdirs()
                core.start()
            }
            // requireRunning starts passing from this point, before the first tick has run.
            _isRunning.value = true

            pollJob = scope.launch {
                while (isActive) {
                    // The delay comes first, so the first tick runs about one interval after
                    // start.
                    delay(POLL_INTERVAL_MS)
                    // tick does not suspend, and delay sits outside the try. Cancellation
                    // therefore still ends the loop, while ordinary tick failures are swallowed.
                    try {
                        tick()
                    } catch (e: Exception) {
                        // Keep polling even if a single tick fails.
                    }
                }
            }
        }
    }

    override suspend fun stop() {
        lifecycle.withLock {
            if (!_isRunning.value) return
            // The poll job is cancelled and joined before the core stops, so no tick runs against a
            // stopped core.
            pollJob?.cancelAndJoin()
            pollJob = null
            withContext(dispatcher) {
                core.stop()
            }
            _isRunning.value = false
            // After the core stops, all records are dropped and empty flows are published.
            synchronized(lock) {
                downloadsMap.clear()
                confirmed.clear()
                publish()
            }
        }
    }

    // --- Session / metadata -------------------------------------------------

    override suspend fun fetchMagnetMetadata(magnetUri: String): TorrentMetadata {
        // Throws IllegalStateException when the session has not been started.
        requireRunning()
        // addMagnet derives the id the same way, so it reuses the placeholder record made here.
        val id = TorrentCore.idOf(magnetUri.trim())
        var registered = false
        synchronized(lock) {
            // putIfAbsent returns null only when this call inserted the entry. registered
            // therefore marks ownership, and the rollback removes only a placeholder this call
            // created.
            downloadsMap.putIfAbsent(id, TorrentDownload(
                torrentId = id,
                name = displayName(magnetUri, id),
                savePath = defaultSavePath.absolutePath,
                state = TorrentState.QUEUED,
                resumeDataPath = File(fastResumeRoot, "$id.fastresume")
            )).also { registered = it == null }
            publish()
        }
        try {
            // runInterruptible lets coroutine cancellation interrupt the blocking fetch, which is
            // given a 60_000 timeout argument.
            val md = runInterruptible(dispatcher) { core.fetchMagnet(magnetUri, 60_000L) }
            return TorrentMetadata(md.name, md.infoHash, md.files.map { it.toInfo() })
        } catch (e: Throwable) {
            // Don't leave a stray "fetching" entry behind on timeout/cancellation.
            if (registered) {
                synchronized(lock) {
                    downloadsMap.remove(id)
                    publish()
                }
            }
            throw e
        }
    }

    override suspend fun addMagnet(
        uri: String,
        savePath: String,
        filePriorities: Map<Int, FilePriority>
    ): TorrentDownload {
        requireRunning()
        val id = TorrentCore.idOf(uri.trim())
        val outDir = savePath.ifBlank { defaultSavePath.absolutePath }
        // The core call comes before any record change. If it throws, nothing is added to the map.
        withContext(dispatcher) { core.addMagnet(uri, outDir, filePriorities.toCore()) }
        // With empty priorities the id is not confirmed here, and tick will not confirm it later
        // either, because it already has a record.
        if (filePriorities.isNotEmpty()) confirmed += id
        return synchronized(lock) {
            // There are three cases. An existing record plus priorities becomes DOWNLOADING with
            // those priorities. An existing record without priorities is kept as is. An absent id
            // gets a new QUEUED record. The lambda never returns null, so the !! cannot fail.
            val updated = downloadsMap.compute(id) { _, existing ->
                if (existing != null) {
                    if (filePriorities.isNotEmpty()) {
                        existing.copy(filePriorities = filePriorities, state = TorrentState.DOWNLOADING)
                    } else {
                        existing
                    }
                } else {
                    TorrentDownload(
                        torrentId = id,
                        name = displayName(uri, id),
                        savePath = outDir,
                        filePriorities = filePriorities,
                        state = TorrentState.QUEUED,
                        resumeDataPath = File(fastResumeRoot, "$id.fastresume")
                    )
                }
            }!!
            publish()
            updated
        }
    }

    override suspend fun addTorrentFile(
        file: File,
        savePath: String,
        filePriorities: Map<Int, FilePriority>
    ): TorrentDownload {
        requireRunning()
        val outDir = savePath.ifBlank { defaultSavePath.absolutePath }
        // Here the id comes from the core, not from local derivation as in the magnet path.
        val id = withContext(dispatcher) {
            core.addTorrentFile(file, outDir, filePriorities.toCore())
        }
        if (filePriorities.isNotEmpty()) confirmed += id
        // A tracked id returns its current record at once, without rereading the file.
        downloadsMap[id]?.let { return it }

        // The torrent file is read a second time only to sum its file sizes for totalWanted.
        val total = withContext(dispatcher) {
            core.readTorrentFile(file).sumOf { it.size }
        }
        return synchronized(lock) {
            val fresh = TorrentDownload(
                torrentId = id,
                name = file.nameWithoutExtension,
                savePath = outDir,
                filePriorities = filePriorities,
                state = TorrentState.QUEUED,
                totalWanted = total,
                resumeDataPath = File(fastResumeRoot, "$id.fastresume")
            )
            // A tick may have inserted this id since the check above. putIfAbsent keeps that
            // record, and the caller gets whichever record is in the map.
            val inserted = downloadsMap.putIfAbsent(id, fresh)
            publish()
            inserted ?: fresh
        }
    }

    override suspend fun fetchMetadata(file: File): List<TorrentFileInfo> =
        withContext(dispatcher) { core.readTorrentFile(file).map { it.toInfo() } }

    override suspend fun fetchMetadata(id: String): List<TorrentFileInfo> =
        core.files(id)?.map { it.toInfo() } ?: emptyList()

    override suspend fun selectFiles(id: String, selectedFiles: Set<Int>) {
        // Every selected index gets NORMAL. Indices outside the set are simply absent from the
        // map.
        val priorities = selectedFiles.associateWith { FilePriority.NORMAL }
        core.setPriorities(id, priorities.toCore())
        confirmed += id
        mutate(id) { it.copy(filePriorities = priorities) }
    }

    override suspend fun updateFilePriorities(id: String, priorities: Map<Int, FilePriority>) {
        core.setPriorities(id, priorities.toCore())
        mutate(id) { it.copy(filePriorities = priorities) }
    }

    override suspend fun setSequentialDownload(id: String, sequential: Boolean) {
        core.setSequential(id, sequential)
        mutate(id) { it.copy(sequential = sequential) }
    }

    override suspend fun setSequentialFileOrder(id: String, fileIndices: List<Int>) {
        core.setSequentialFileOrder(id, fileIndices)
        // Example: [3] leaves sequential false, while [3, 1] sets it true.
        mutate(id) { it.copy(sequential = fileIndices.size > 1) }
    }

    override suspend fun pauseFile(id: String, fileIndex: Int) = core.pauseFile(id, fileIndex)
    override suspend fun resumeFile(id: String, fileIndex: Int) = core.resumeFile(id, fileIndex)
    override suspend fun deleteFile(id: String, fileIndex: Int) = core.deleteFile(id, fileIndex)

    override suspend fun setPiecePriority(id: String, pieceIndex: Int, priority: FilePriority) =
        core.setPiecePriority(id, pieceIndex, priority.toPriority())

    override suspend fun streamFileInfo(id: String, fileIndex: Int): TorrentStreamInfo? {
        val files = core.files(id) ?: return null
        // An index out of range yields null instead of an exception.
        if (fileIndex !in files.indices) return null
        return TorrentStreamInfo(
            torrentId = id,
            fileIndex = fileIndex,
            pieceIndex = 0,
            pieceCount = core.pieceCount(id),
            path = files[fileIndex].path
        )
    }

    // --- Control ------------------------------------------------------------

    override suspend fun pause(id: String) {
        core.pause(id)
        mutate(id) { it.copy(state = TorrentState.PAUSED) }
    }

    override suspend fun resume(id: String) {
        core.resume(id)
        // The state is read back from a fresh core snapshot rather than assumed. valueOf needs the
        // core's state names to match TorrentState names, or it throws IllegalArgumentException.
        core.snapshot(id)?.let { s -> mutate(id) { it.copy(state = TorrentState.valueOf(s.state.name)) } }
    }

    override suspend fun remove(id: String, withFiles: Boolean) =
        withContext(dispatcher) {
            // Core removal and map removal share the lock, so a tick cannot run between them and
            // rebuild the record.
            synchronized(lock) {
                core.remove(id, withFiles)
                downloadsMap.remove(id)
                confirmed -= id
                publish()
            }
        }

    // --- Persistence --------------------------------------------------------

    override suspend fun saveResumeData(id: String) {
        // Asks the core to write resume data for this torrent.
        core.requestSave(id, true)
    }

    override suspend fun loadResumeData(id: String): ByteArray? {
        // This is the same path that each TorrentDownload records as its resumeDataPath.
        val file = File(fastResumeRoot, "$id.fastresume")
        // Returns null when no file exists; otherwise it reads the whole file into memory.
        return if (file.exists()) file.readBytes() else null
    }

    // --- Poll loop ----------------------------------------------------------

    /** Fold one snapshot per known torrent into the exposed flows and emit deltas. */
    private fun tick() {
        synchronized(lock) {
            // Only ids the core lists are visited. A record whose id the core no longer lists
            // keeps its last values.
            for (id in core.ids()) {
                val snap = core.snapshot(id) ?: continue
                val newState = TorrentState.valueOf(snap.state.name)

                val previous = downloadsMap[id]
                // Torrents first seen here, such as ones the core already held, are confirmed at
                // once.
                if (previous == null) confirmed += id // first observation

                val base = previous
                    ?: TorrentDownload(
                        torrentId = id,
                        name = snap.name,
                        savePath = snap.savePath,
                        resumeDataPath = File(fastResumeRoot, "$id.fastresume")
                    )

                // The snapshot name replaces the record's name only when it differs from the id.
                // This keeps a dn-derived name from being overwritten by the id. filePriorities
                // and sequential carry over from base.
                val updated = base.copy(
                    name = if (snap.name != id) snap.name else base.name,
                    savePath = snap.savePath,
                    progress = snap.progress,
                    state = newState,
                    fileProgress = snap.fileProgress.mapIndexed { i, b -> i to b }.toMap(),
                    totalWanted = snap.wanted,
                    totalWantedDone = snap.done,
                    downloadSpeed = snap.downloadRate,
                    uploadSpeed = snap.uploadRate,
                    peers = snap.peers,
                    etaSeconds = etaSeconds(snap.wanted, snap.done, snap.downloadRate)
                )
                downloadsMap[id] = updated

                // Only report state changes for already known, confirmed torrents.
                if (previous != null && previous.state != newState && id in confirmed) {
                    _events.tryEmit(TorrentEvent.StateChanged(id, previous.state, newState, null))
                }
            }
            publish()
        }
    }

    private fun requireRunning() {
        check(_isRunning.value) { "Engine not started" }
    }

    private fun publish() {
        // Every caller holds lock, so both flows are built from the same map contents.
        _downloads.value = downloadsMap.values.toList()
        _states.value = downloadsMap.mapValues { it.value.state }
    }

    private fun mutate(id: String, transform: (TorrentDownload) -> TorrentDownload): TorrentDownload? {
        // computeIfPresent yields null for an id the map does not hold. The listener callbacks use
        // this to skip events for untracked torrents. The lock keeps a running tick from writing
        // back its older copy over this change.
        synchronized(lock) {
            // The ?: return null leaves the flows unpublished when the id is not tracked.
            val updated = downloadsMap.computeIfPresent(id) { _, cur -> transform(cur) } ?: return null
            publish()
            return updated
        }
    }

    // --- Mapping helpers ----------------------------------------------------

    private fun TorrentCore.FileEntry.toInfo() = TorrentFileInfo(
        index = index,
        path = path,
        size = size,
        selected = true,
        priority = FilePriority.NORMAL
    )

    private fun FilePriority.toPriority(): Priority = when (this) {
        FilePriority.IGNORE -> Priority.IGNORE
        FilePriority.NORMAL -> Priority.DEFAULT
        FilePriority.HIGH -> Priority.TOP_PRIORITY
    }

    private fun Map<Int, FilePriority>.toCore(): Map<Int, Priority> =
        mapValues { (_, p) -> p.toPriority() }

    /**
     * Takes the dn parameter and URL-decodes it; for example "&dn=My+Show" gives "My Show". A
     * missing parameter, a decode failure or a blank name falls back to the id.
     */
    private fun displayName(magnet: String, fallback: String): String =
        Regex("[?&]dn=([^&]+)").find(magnet)?.groupValues?.getOrNull(1)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?.ifBlank { fallback }
            ?: fallback

    private fun etaSeconds(wanted: Long, done: Long, rate: Long): Long {
        val remaining = wanted - done
        // Integer division: 1000 bytes remaining at a rate of 300 gives 3. The result is 0 when
        // nothing remains or the rate is zero.
        return if (remaining > 0 && rate > 0) remaining / rate else 0L
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1_000L
    }
}
