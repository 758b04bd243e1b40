/*
 * Wraps one LibTorrentSession, built from the application context, behind a process-wide
 * singleton, and forwards every call to it unchanged. Download lists, per-id states, the running
 * flag and events come from the session's flows, so callers see changes by collecting them. After
 * a torrent is added, every per-torrent call refers to it by its string id.
 */
package com.sydafen.torrentmanager

import android.content.Context
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.io.IOException

class TorrentEngine private constructor(
    private val appContext: Context
) {
    /**
     * Built once with the engine; because getInstance caches the engine, every caller shares this
     * session.
     */
    private val session: TorrentSession = LibTorrentSession(appContext)

    /**
     * Each getter reads the session's flow on access rather than holding its own reference.
     */
    val downloads: StateFlow<List<TorrentDownload>>
        get() = session.downloads
    val states: StateFlow<Map<String, TorrentState>>
        get() = session.states
    val isRunning: StateFlow<Boolean>
        get() = session.isRunning
    val events: SharedFlow<TorrentEvent>
        get() = session.events

    suspend fun start() {
        session.start()
    }

    suspend fun stop() {
        session.stop()
    }

    /**
     * Priorities are keyed by file index; the empty default passes no per-file overrides.
     */
    suspend fun addMagnet(
        uri: String,
        savePath: String,
        filePriorities: Map<Int, FilePriority> = emptyMap()
    ): TorrentDownload {
        return session.addMagnet(uri, savePath, filePriorities)
    }

    suspend fun addTorrentFile(
        file: File,
        savePath: String,
        filePriorities: Map<Int, FilePriority> = emptyMap()
    ): TorrentDownload {
        return session.addTorrentFile(file, savePath, filePriorities)
    }

    suspend fun fetchMetadata(file: File): List<TorrentFileInfo> {
        return session.fetchMetadata(file)
    }

    /**
     * Takes the id of a torrent already added, unlike the overload above that reads a .torrent
     * file.
     */
    suspend fun fetchMetadata(id: String): List<TorrentFileInfo> {
        return session.fetchMetadata(id)
    }

    suspend fun fetchMagnetMetadata(magnetUri: String): TorrentMetadata {
        return session.fetchMagnetMetadata(magnetUri)
    }

    suspend fun selectFiles(id: String, selectedFiles: Set<Int>) {
        session.selectFiles(id, selectedFiles)
    }

    suspend fun setSequentialDownload(id: String, sequential: Boolean) {
        session.setSequentialDownload(id, sequential)
    }

    suspend fun setSequentialFileOrder(id: String, fileIndices: List<Int>) {
        session.setSequentialFileOrder(id, fileIndices)
    }

    suspend fun pauseFile(id: String, fileIndex: Int) {
        session.pauseFile(id, fileIndex)
    }

    suspend fun resumeFile(id: String, fileIndex: Int) {
        session.resumeFile(id, fileIndex)
    }

    suspend fun deleteFile(id: String, fileIndex: Int) {
        session.deleteFile(id, fileIndex)
    }

    suspend fun setPiecePriority(id: String, pieceIndex: Int, priority: FilePriority) {
        session.setPiecePriority(id, pieceIndex, priority)
    }

    suspend fun streamFileInfo(id: String, fileIndex: Int): TorrentStreamInfo? {
        return session.streamFileInfo(id, fileIndex)
    }

    suspend fun pause(id: String) {
        session.pause(id)
    }

    suspend fun resume(id: String) {
        session.resume(id)
    }

    /**
     * withFiles defaults to false; callers must pass true to ask the session to delete data as
     * well.
     */
    suspend fun remove(id: String, withFiles: Boolean = false) {
        session.remove(id, withFiles)
    }

    suspend fun updateFilePriorities(id: String, priorities: Map<Int, FilePriority>) {
        session.updateFilePriorities(id, priorities)
    }

    suspend fun saveResumeData(id: String) {
        session.saveResumeData(id)
    }

    @Throws(IOException::class)
    suspend fun loadResumeData(id: String): ByteArray? {
        return session.loadResumeData(id)
    }

    companion object {
        /**
         * Volatile so the lock-free read in getInstance sees an instance fully published by the
         * thread that set it.
         */
        @Volatile
        private var instance: TorrentEngine? = null

        /**
         * Double-checked: the first read skips the lock once set, and the second, inside
         * synchronized, stops two threads from both constructing. Only the first call's context is
         * used, and it is stored as its application context so no Activity is retained.
         */
        fun getInstance(appContext: Context): TorrentEngine {
            return instance ?: synchronized(this) {
                instance ?: TorrentEngine(appContext.applicationContext).also { instance = it }
            }
        }
    }
}
