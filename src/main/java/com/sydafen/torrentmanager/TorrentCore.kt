/*
 * Runs one libtorrent4j session and keeps per-torrent state beside it, keyed by the lower-case
 * 40-hex id that [handle] turns back into a live handle. Callers' threads and the alert listener
 * share the concurrent maps, and [remove] clears them. A magnet usually goes through
 * [fetchMagnet], which adds it in upload mode and waits for metadata, and then [addMagnet], which
 * picks files, leaves upload mode and resumes. File priorities are built by [priorityArray] from
 * the caller's map and the paused and deleted sets. With an episode order, [advance] enables the
 * next unfinished file after each priority change or completed file.
 */
package com.sydafen.torrentmanager

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.FileCompletedAlert
import org.libtorrent4j.alerts.FileErrorAlert
import org.libtorrent4j.alerts.MetadataReceivedAlert
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.alerts.TorrentAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent
import org.libtorrent4j.swig.remove_flags_t
import org.libtorrent4j.swig.session_handle

/**
 * The embedded libtorrent4j session behind [LibTorrentSession]. Torrents are known by their
 * lower-case hex info hash ([idOf]); resume data is kept in `<filesDir>/fastresume/<id>.fastresume`
 * and every torrent found there is added back on [start].
 *
 * Settings (Java system properties): `torrentcore.listen` sets libtorrent's listen interfaces and
 * `torrentcore.dht=false` turns the DHT off.
 */
class TorrentCore(
    filesDir: File,
    private val defaultSavePath: File,
    private val listener: Listener,
) {
    /**
     * Each callback gets the same lower-case hex id the alert listener derives from the handle's
     * info hash, and is called from the alert listener.
     */
    interface Listener {
        fun onMetadata(id: String, files: List<FileEntry>)
        fun onFinished(id: String)
        fun onError(id: String, message: String)
        fun onPaused(id: String)
        fun onResumed(id: String)
    }

    /**
     * index is the file's position in the torrent's file list, which is what the priority maps and
     * file progress are indexed by.
     */
    data class FileEntry(val index: Int, val path: String, val size: Long)

    data class Metadata(val name: String, val infoHash: String, val files: List<FileEntry>)

    /** State names are [TorrentState]'s; progress is in percent. */
    data class Snapshot(
        val state: TorrentState,
        val name: String,
        val savePath: String,
        val progress: Float,
        val fileProgress: List<Long>,
        val wanted: Long,
        val done: Long,
        val downloadRate: Long,
        val uploadRate: Long,
        val peers: Int,
    )

    /**
     * Holds `<id>.fastresume` and, for magnets, `<id>.magnet` with the URI.
     */
    private val resumeDir = File(filesDir, "fastresume")
    /**
     * Null until [start] and again after [stop]; volatile so a start or stop on one thread is seen
     * by the others.
     */
    @Volatile private var session: SessionManager? = null

    /** Torrents added by [fetchMagnet] whose files are not chosen yet: held in upload mode. */
    private val selecting = ConcurrentHashMap.newKeySet<String>()
    /** Episode order per torrent: the next unfinished file in it is the one enabled. */
    private val sequences = ConcurrentHashMap<String, List<Int>>()
    /**
     * File indexes the caller paused, per torrent; [priorityArray] forces them to IGNORE and
     * [advance] skips them.
     */
    private val pausedFiles = ConcurrentHashMap<String, MutableSet<Int>>()
    /**
     * File indexes whose data was deleted; treated like paused files, and also kept out of the
     * episode order.
     */
    private val deletedFiles = ConcurrentHashMap<String, MutableSet<Int>>()
    /** Peers a torrent's magnet names (x.pe); called again when its download starts or resumes. */
    private val magnetPeers = ConcurrentHashMap<String, List<TcpEndpoint>>()
    /** Priorities given before the torrent's metadata arrived, applied when it does. */
    private val pendingPriorities = ConcurrentHashMap<String, Map<Int, Priority>>()

    /**
     * types() returns null, so the listener gets every alert type and drops those not tied to a
     * torrent itself.
     */
    private val alerts = object : AlertListener {
        override fun types(): IntArray? = null

        override fun alert(alert: Alert<*>) {
            if (alert !is TorrentAlert<*>) return
            val handle = alert.handle()
            // An alert can arrive for a torrent already removed; its handle is then invalid and
            // the alert is ignored.
            if (!handle.isValid) return
            val id = handle.infoHash().toHex().lowercase(Locale.ROOT)
            when (alert.type()) {
                // Early priorities are applied before onMetadata, so the file list a listener sees
                // already has its priorities.
                AlertType.METADATA_RECEIVED -> {
                    (alert as MetadataReceivedAlert)
                    pendingPriorities.remove(id)?.let { applyPriorities(handle, it) }
                    handle.torrentFile()?.let { listener.onMetadata(id, entries(it)) }
                }
                // A completed file enables the next one in the episode order, if the torrent has
                // one.
                AlertType.FILE_COMPLETED -> {
                    (alert as FileCompletedAlert)
                    if (sequences.containsKey(id)) advance(id, handle)
                }
                AlertType.TORRENT_FINISHED ->
                    // With an episode order, the torrent goes on while a later episode waits.
                    if (!advance(id, handle)) {
                        // flush is true so the disk cache is written out before the resume data is
                        // taken.
                        requestSave(id, true)
                        listener.onFinished(id)
                    }
                AlertType.TORRENT_ERROR ->
                    listener.onError(id, (alert as TorrentErrorAlert).error().message)
                AlertType.FILE_ERROR ->
                    listener.onError(id, (alert as FileErrorAlert).error().message)
                AlertType.TORRENT_PAUSED -> listener.onPaused(id)
                AlertType.TORRENT_RESUMED -> listener.onResumed(id)
                // Replies to [requestSave] arrive here and are written to the torrent's
                // `.fastresume` file.
                AlertType.SAVE_RESUME_DATA -> writeResumeData(id, alert as SaveResumeDataAlert)
                else -> {}
            }
        }
    }

    /**
     * A second call while a session exists does nothing.
     */
    fun start() {
        if (session != null) return
        resumeDir.mkdirs()
        val settings = SettingsPack()
        System.getProperty("torrentcore.listen")?.let { settings.listenInterfaces(it) }
        if (System.getProperty("torrentcore.dht") == "false") settings.setEnableDht(false)
        // LSD, UPnP and NAT-PMP are always off; only the DHT and the listen interfaces follow the
        // system properties.
        settings.setEnableLsd(false)
        settings.setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_upnp.swigValue(), false)
        settings.setBoolean(org.libtorrent4j.swig.settings_pack.bool_types.enable_natpmp.swigValue(), false)
        // A resumed download calls its peers back at once rather than a minute later.
        settings.setInteger(org.libtorrent4j.swig.settings_pack.int_types.min_reconnect_time.swigValue(), 1)
        val s = SessionManager(false)
        // The listener is attached before the session starts, so it receives alerts from the
        // torrents [restore] adds.
        s.addListener(alerts)
        s.start(SessionParams(settings))
        // Set before [restore], so alert handling for a restored torrent that calls [requestSave]
        // finds the session.
        session = s
        restore(s)
    }

    /**
     * Asks for flushed resume data from every torrent, then clears [session] so [handle] returns
     * null before the session is stopped.
     */
    fun stop() {
        val s = session ?: return
        ids().forEach { requestSave(it, true) }
        // Resume data is written by the alert thread; give it a moment before the session ends.
        Thread.sleep(300)
        session = null
        s.stop()
    }

    /**
     * Adds a magnet in upload mode (nothing downloads) and waits at most [timeoutMs] for its
     * metadata. The torrent stays in the session, connected to its peers, until [addMagnet] chooses
     * its files.
     */
    fun fetchMagnet(uri: String, timeoutMs: Long): Metadata {
        val s = running()
        val id = idOf(uri)
        // A torrent already in the session is reused, so a second call only waits for its
        // metadata.
        val h = handle(id) ?: run {
            val params = AddTorrentParams.parseMagnetUri(uri)
            params.savePath = defaultSavePath.absolutePath
            // Upload mode keeps the torrent from downloading any file while its metadata is
            // fetched.
            params.flags = params.flags.or_(TorrentFlags.UPLOAD_MODE)
            // The peers named in the magnet are kept so [resume] can call them directly.
            magnetPeers[id] = params.peers()
            selecting += id
            add(s, params, uri)
            handle(id) ?: throw IOException("Could not add the magnet")
        }
        // Polls every 100 ms; a timeoutMs of 5000 allows about 50 checks. On timeout the torrent
        // is removed, without files, only while it is still unchosen.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (h.torrentFile() == null) {
            if (System.currentTimeMillis() > deadline) {
                if (id in selecting) remove(id, false)
                throw IOException("Timed out fetching the torrent's metadata")
            }
            Thread.sleep(100)
        }
        val info = h.torrentFile()
        return Metadata(info.name(), id, entries(info))
    }

    /** Adds a magnet (or updates it when present); files missing from [priorities] are skipped. */
    fun addMagnet(uri: String, outDir: String, priorities: Map<Int, Priority>) {
        val s = running()
        val id = idOf(uri)
        // An existing torrent with an empty priority map keeps its files, folder and mode; it is
        // only resumed and saved.
        handle(id)?.let { h ->
            if (priorities.isNotEmpty()) {
                // Moves the existing data when the caller picked another folder than the one given
                // at fetch time.
                if (h.savePath() != outDir) h.moveStorage(outDir)
                setPriorities(id, priorities)
                // remove() is true only for a torrent still in [selecting], so upload mode is
                // cleared once, when its files are first chosen.
                if (selecting.remove(id)) h.unsetFlags(TorrentFlags.UPLOAD_MODE)
            }
            // A peer may have let an upload-only torrent go; it is called back now it downloads.
            resume(id)
            requestSave(id, false)
            return
        }
        val params = AddTorrentParams.parseMagnetUri(uri)
        params.savePath = outDir
        magnetPeers[id] = params.peers()
        // A new magnet has no file list yet, so its priorities wait for the metadata alert.
        if (priorities.isNotEmpty()) pendingPriorities[id] = priorities
        add(s, params, uri)
        requestSave(id, false)
    }

    /**
     * Returns the torrent's id. A new torrent gets its priorities in the add parameters, and one
     * already present gets them applied. An empty map leaves a new torrent's files at libtorrent's
     * default priority.
     */
    fun addTorrentFile(file: File, outDir: String, priorities: Map<Int, Priority>): String {
        val s = running()
        val info = TorrentInfo(file)
        val id = info.infoHash().toHex().lowercase(Locale.ROOT)
        if (handle(id) == null) {
            val params = AddTorrentParams()
            params.torrentInfo = info
            params.savePath = outDir
            if (priorities.isNotEmpty()) params.filePriorities(priorityArray(info.numFiles(), id, priorities))
            add(s, params)
            requestSave(id, false)
        } else if (priorities.isNotEmpty()) {
            applyPriorities(handle(id)!!, priorities)
        }
        return id
    }

    /**
     * Reads a torrent file's list without adding it to the session.
     */
    fun readTorrentFile(file: File): List<FileEntry> = entries(TorrentInfo(file))

    /**
     * Null when the id is unknown or the metadata has not arrived.
     */
    fun files(id: String): List<FileEntry>? = handle(id)?.torrentFile()?.let(::entries)

    /**
     * With no handle or no metadata yet, the map is stored and applied when the metadata alert
     * arrives.
     */
    fun setPriorities(id: String, priorities: Map<Int, Priority>) {
        val h = handle(id)
        if (h?.torrentFile() == null) pendingPriorities[id] = priorities else applyPriorities(h, priorities)
    }

    fun setSequential(id: String, sequential: Boolean) {
        val h = handle(id) ?: return
        if (sequential) h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD) else h.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    }

    /** Downloads the files one at a time in [order]; each finished file enables the next. */
    fun setSequentialFileOrder(id: String, order: List<Int>) {
        // The order is kept even with no handle, for [advance] to use later.
        sequences[id] = order
        handle(id)?.let { h ->
            h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
            advance(id, h)
        }
    }

    fun pauseFile(id: String, index: Int) {
        // Recorded even with no handle, so priorities built later still leave the file out.
        pausedFiles.getOrPut(id) { ConcurrentHashMap.newKeySet() } += index
        handle(id)?.let { h ->
            h.filePriority(index, Priority.IGNORE)
            if (sequences.containsKey(id)) advance(id, h)
        }
    }

    fun resumeFile(id: String, index: Int) {
        pausedFiles[id]?.remove(index)
        val h = handle(id) ?: return
        // With an episode order the file comes back only when [advance] finds it first unfinished;
        // h.resume() restarts the torrent if it was paused.
        if (sequences.containsKey(id)) advance(id, h) else h.filePriority(index, Priority.DEFAULT)
        h.resume()
    }

    /** Stops downloading a file and removes what it has on disk. */
    fun deleteFile(id: String, index: Int) {
        // The file's data is deleted from the save path plus the torrent's path for that file, and
        // only once the metadata is known.
        deletedFiles.getOrPut(id) { ConcurrentHashMap.newKeySet() } += index
        val h = handle(id) ?: return
        h.filePriority(index, Priority.IGNORE)
        h.torrentFile()?.let { info -> File(h.savePath(), info.files().filePath(index)).delete() }
        if (sequences.containsKey(id)) advance(id, h)
    }

    fun setPiecePriority(id: String, piece: Int, priority: Priority) {
        handle(id)?.piecePriority(piece, priority)
    }

    /**
     * 0 when the torrent is unknown or has no metadata yet.
     */
    fun pieceCount(id: String): Int = handle(id)?.torrentFile()?.numPieces() ?: 0

    fun pause(id: String) {
        val h = handle(id) ?: return
        // Clearing auto-managed keeps libtorrent's queue from starting the torrent again on its
        // own.
        h.unsetFlags(TorrentFlags.AUTO_MANAGED)
        h.pause()
        requestSave(id, false)
    }

    fun resume(id: String) {
        val h = handle(id) ?: return
        h.resume()
        // Connects to the magnet's peers at once instead of waiting for them to be found again.
        magnetPeers[id]?.forEach { h.swig().connect_peer(it.swig()) }
    }

    fun snapshot(id: String): Snapshot? {
        val h = handle(id) ?: return null
        val st = h.status()
        val paused = st.flags().and_(TorrentFlags.PAUSED).non_zero()
        // An error wins over paused, and paused over the session state; a torrent still fetching
        // metadata is shown as QUEUED.
        val state = when {
            st.errorCode().isError -> TorrentState.ERROR
            paused -> TorrentState.PAUSED
            else -> when (st.state()) {
                TorrentStatus.State.CHECKING_FILES, TorrentStatus.State.CHECKING_RESUME_DATA -> TorrentState.CHECKING
                TorrentStatus.State.DOWNLOADING_METADATA -> TorrentState.QUEUED
                TorrentStatus.State.DOWNLOADING -> TorrentState.DOWNLOADING
                TorrentStatus.State.FINISHED -> TorrentState.FINISHED
                TorrentStatus.State.SEEDING -> TorrentState.SEEDING
                else -> TorrentState.UNKNOWN
            }
        }
        // The name on disk is the metadata's; before it arrives, the magnet's display name.
        val name = h.torrentFile()?.name() ?: st.name().ifEmpty { id }
        // progress is libtorrent's 0..1 fraction times 100, so 0.425 becomes 42.5; fileProgress is
        // bytes per file, empty before metadata.
        return Snapshot(
            state = state,
            name = name,
            savePath = h.savePath(),
            progress = st.progress() * 100f,
            fileProgress = if (h.torrentFile() != null) h.fileProgress().toList() else emptyList(),
            wanted = st.totalWanted(),
            done = st.totalWantedDone(),
            downloadRate = st.downloadRate().toLong(),
            uploadRate = st.uploadRate().toLong(),
            peers = st.numPeers(),
        )
    }

    /**
     * Works with no session or handle too: the resume and magnet files and every map entry for the
     * id are cleared anyway.
     */
    fun remove(id: String, withFiles: Boolean) {
        val s = session
        val h = handle(id)
        if (s != null && h != null) {
            // delete_files has libtorrent remove the downloaded data as well as the torrent.
            val flags = if (withFiles) session_handle.delete_files else remove_flags_t()
            s.swig().remove_torrent(h.swig(), flags)
        }
        File(resumeDir, "$id.fastresume").delete()
        File(resumeDir, "$id.magnet").delete()
        selecting.remove(id)
        magnetPeers.remove(id)
        sequences.remove(id)
        pausedFiles.remove(id)
        deletedFiles.remove(id)
        pendingPriorities.remove(id)
    }

    /** Asks libtorrent for the torrent's resume data; it is written when the alert arrives. */
    fun requestSave(id: String, flush: Boolean) {
        // Does nothing for an unknown id; the answer comes back as a SAVE_RESUME_DATA alert.
        val h = handle(id) ?: return
        // The info dictionary goes with it, so a restored torrent knows its files.
        val flags = TorrentHandle.SAVE_INFO_DICT
        h.saveResumeData(if (flush) flags.or_(TorrentHandle.FLUSH_DISK_CACHE) else flags)
    }

    /**
     * Empty when the session has not started; invalid handles are skipped.
     */
    fun ids(): Collection<String> {
        val s = session ?: return emptyList()
        val handles = s.swig().get_torrents()
        return (0 until handles.size).map { TorrentHandle(handles.get(it)) }
            .filter { it.isValid }
            .map { it.infoHash().toHex().lowercase(Locale.ROOT) }
    }

    // --- internals ----------------------------------------------------------

    private fun running(): SessionManager = session ?: throw IllegalStateException("Torrent session not started")

    private fun handle(id: String): TorrentHandle? {
        val s = session ?: return null
        // Anything but 40 lower-case hex digits is rejected, such as the whole URI [idOf] returns
        // for a magnet without a btih hash.
        if (!id.matches(HEX40)) return null
        return s.find(Sha1Hash.parseHex(id))?.takeIf { it.isValid }
    }

    /** Adds a torrent; a magnet's URI is kept beside its resume data, for the peers it names. */
    private fun add(s: SessionManager, params: AddTorrentParams, magnet: String? = null) {
        val ec = error_code()
        val h = TorrentHandle(s.swig().add_torrent(params.swig(), ec))
        // A failed add throws IOException with libtorrent's message, and no magnet file is
        // written.
        if (ec.value() != 0) throw IOException(ec.message())
        if (magnet != null) File(resumeDir, "${h.infoHash().toHex().lowercase(Locale.ROOT)}.magnet").writeText(magnet)
    }

    /**
     * Files missing from the map are IGNORE. For 3 files, {0: DEFAULT} and file 2 paused gives
     * [DEFAULT, IGNORE, IGNORE].
     */
    private fun priorityArray(count: Int, id: String, priorities: Map<Int, Priority>): Array<Priority> =
        Array(count) { i ->
            if (deletedFiles[id]?.contains(i) == true || pausedFiles[id]?.contains(i) == true) Priority.IGNORE
            else priorities[i] ?: Priority.IGNORE
        }

    private fun applyPriorities(h: TorrentHandle, priorities: Map<Int, Priority>) {
        // Without metadata nothing is applied; callers store the map in [pendingPriorities]
        // instead.
        val info = h.torrentFile() ?: return
        val id = h.infoHash().toHex().lowercase(Locale.ROOT)
        h.prioritizeFiles(priorityArray(info.numFiles(), id, priorities))
        if (sequences.containsKey(id)) advance(id, h)
    }

    /**
     * Enables the first file of the torrent's episode order that is neither complete, paused nor
     * deleted, and returns whether one is left to download.
     */
    private fun advance(id: String, h: TorrentHandle): Boolean {
        // False without an order or metadata. For order [2, 0, 1] with file 2 complete and file 0
        // paused, file 1 is enabled and true returned.
        val order = sequences[id] ?: return false
        val info = h.torrentFile() ?: return false
        val progress = h.fileProgress()
        val next = order.firstOrNull { i ->
            i in 0 until info.numFiles() && progress[i] < info.files().fileSize(i) &&
                pausedFiles[id]?.contains(i) != true && deletedFiles[id]?.contains(i) != true
        } ?: return false
        // Only raises a skipped file; a priority already given is kept, and earlier files are
        // never lowered here.
        if (h.filePriority(next) == Priority.IGNORE) h.filePriority(next, Priority.DEFAULT)
        return true
    }

    private fun writeResumeData(id: String, alert: SaveResumeDataAlert) {
        // A failed write is swallowed, leaving the torrent's earlier resume file in place.
        runCatching {
            File(resumeDir, "$id.fastresume").writeBytes(AddTorrentParams.writeResumeDataBuf(alert.params()))
        }
    }

    /**
     * Each readable `.fastresume` file is added back, with the peers from its `.magnet` file;
     * unreadable files are skipped. The in-memory maps start empty after a restart.
     */
    private fun restore(s: SessionManager) {
        resumeDir.listFiles { f -> f.name.endsWith(".fastresume") }?.forEach { file ->
            runCatching {
                val ec = error_code()
                val params = AddTorrentParams(libtorrent.read_resume_data_ex(Vectors.bytes2byte_vector(file.readBytes()), ec))
                if (ec.value() == 0) {
                    File(resumeDir, file.name.replace(".fastresume", ".magnet")).takeIf { it.isFile }?.let {
                        params.peers(params.peers() + AddTorrentParams.parseMagnetUri(it.readText()).peers())
                    }
                    add(s, params)
                }
            }
        }
    }

    private fun entries(info: TorrentInfo): List<FileEntry> {
        val fs = info.files()
        return (0 until fs.numFiles()).map { FileEntry(it, fs.filePath(it), fs.fileSize(it)) }
    }

    companion object {
        private val HEX40 = Regex("[0-9a-f]{40}")
        /**
         * Captures the letters and digits after `xt=urn:btih:`, in either case.
         */
        private val BTIH = Regex("xt=urn:btih:([0-9A-Za-z]+)", RegexOption.IGNORE_CASE)

        /** The lower-case hex info hash of a magnet (base32 hashes are converted). */
        fun idOf(uri: String): String {
            val hash = BTIH.find(uri)?.groupValues?.get(1) ?: return uri
            return when (hash.length) {
                40 -> hash.lowercase(Locale.ROOT)
                32 -> base32ToHex(hash.uppercase(Locale.ROOT))
                else -> hash.lowercase(Locale.ROOT)
            }
        }

        /**
         * Each character adds 5 bits and every full 8 bits emit a byte as two hex digits: 32
         * characters give 160 bits, 20 bytes, 40 hex digits. For "AB", A adds 0 and B adds 1,
         * making 10 bits; the top 8 are 0, so "00" is written and 2 bits remain.
         */
        private fun base32ToHex(s: String): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var buffer = 0L
            var bits = 0
            val out = StringBuilder()
            for (c in s) {
                buffer = (buffer shl 5) or alphabet.indexOf(c).toLong()
                bits += 5
                while (bits >= 8) {
                    bits -= 8
                    out.append("%02x".format((buffer shr bits) and 0xff))
                }
            }
            return out.toString()
        }
    }
}
