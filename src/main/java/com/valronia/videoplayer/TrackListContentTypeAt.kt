package com.valronia.videoplayer

import org.videolan.libvlc.MediaPlayer

// Captures the outer contentType lambda, indexed into items.
class TrackListContentTypeAt(
    private val contentType: (MediaPlayer.TrackDescription) -> Any?,
    private val items: List<MediaPlayer.TrackDescription>,
) : (Int) -> Any? {
    /**
     * This indexes the same way as the key lambda, so both see the same item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
