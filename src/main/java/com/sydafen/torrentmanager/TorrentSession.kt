/*
 * Declares the contract for a torrent engine. Suspend calls start and stop the session, add
 * torrents from a magnet URI or a torrent file, and control downloads, files and pieces by a
 * String id. StateFlows expose the current downloads, the per-torrent states keyed by String, and
 * the running flag. A SharedFlow carries events, which have no current value.
 */
package com.sydafen.torrentmanager

import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface TorrentSession {
    val downloads: StateFlow<List<TorrentDownload>>
    val states: StateFlow<Map<String, TorrentState>>
    val events: SharedFlow<TorrentEvent>
    val isRunning: StateFlow<Boolean>

    suspend fun start()
    suspend fun stop()
    /**
     * Both add methods return the created TorrentDownload. filePriorities is keyed by Int and
     * defaults to an empty map.
     */
    suspend fun addMagnet(uri: String, savePath: String, filePriorities: Map<Int, FilePriority> = emptyMap()): TorrentDownload
    suspend fun addTorrentFile(file: File, savePath: String, filePriorities: Map<Int, FilePriority> = emptyMap()): TorrentDownload
    /**
     * Unlike the two fetchMetadata overloads, this returns the name and infoHash as well as the
     * files.
     */
    suspend fun fetchMagnetMetadata(magnetUri: String): TorrentMetadata
    suspend fun fetchMetadata(file: File): List<TorrentFileInfo>
    suspend fun fetchMetadata(id: String): List<TorrentFileInfo>
    suspend fun pause(id: String)
    suspend fun resume(id: String)
    suspend fun remove(id: String, withFiles: Boolean = false)
    suspend fun pauseFile(id: String, fileIndex: Int)
    suspend fun resumeFile(id: String, fileIndex: Int)
    suspend fun updateFilePriorities(id: String, priorities: Map<Int, FilePriority>)
    suspend fun selectFiles(id: String, selectedFiles: Set<Int>)
    suspend fun deleteFile(id: String, fileIndex: Int)
    suspend fun setSequentialFileOrder(id: String, fileIndices: List<Int>)
    suspend fun setSequentialDownload(id: String, sequential: Boolean)
    suspend fun setPiecePriority(id: String, pieceIndex: Int, priority: FilePriority)
    /**
     * The result is nullable, so callers must handle a null stream info.
     */
    suspend fun streamFileInfo(id: String, fileIndex: Int): TorrentStreamInfo?
    suspend fun saveResumeData(id: String)
    @Throws(IOException::class)
    suspend fun loadResumeData(id: String): ByteArray?
}
