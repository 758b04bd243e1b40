package com.valronia.mediainfo

import com.valronia.TorrentSource

/**
 * Fetch the torrent list for [spec] and return it.
 */
suspend fun loadSelectedTorrents(spec: MediaInfoViewModel.DownloadSpec): List<TorrentSource> =
    spec.fetch()
