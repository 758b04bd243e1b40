/*
 * Models one torrent entry from EZTV's JSON and turns it into a SourceOption, returning null when
 * there is no usable magnet link.
 */
package com.valronia.downloadmanager

import com.google.gson.annotations.SerializedName

data class EztvTorrent(
    @SerializedName("hash") val hash: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("magnet_url") val magnetUrl: String?,
    @SerializedName("season") val season: String?,
    @SerializedName("episode") val episode: String?,
    @SerializedName("seeds") val seeds: Int?,
    @SerializedName("peers") val peers: Int?,
    @SerializedName("size_bytes") val sizeBytes: String?
) {
    /**
     * A missing or non-numeric season or episode gives null.
     */
    val seasonInt get() = season?.toIntOrNull()
    val episodeInt get() = episode?.toIntOrNull()

    /**
     * A blank magnet also gives null. Missing seeds and peers become 0, and a missing or
     * unparsable size is shown as 0 bytes.
     */
    fun toOption(): SourceOption? {
        val magnet = magnetUrl ?: return null
        if (magnet.isBlank()) return null
        // A missing title becomes an empty string before it goes to qualityOf.
        val title = title.orEmpty()
        return SourceOption(
            magnetUrl = magnet,
            quality = qualityOf(title),
            size = prettySize(sizeBytes?.toLongOrNull() ?: 0L),
            seeds = seeds ?: 0,
            peers = peers ?: 0,
            title = title
        )
    }
}
