package com.valronia.videoplayer

import org.videolan.libvlc.MediaPlayer

// Captures the outer key lambda, indexed into items.
class TrackListKeyAt(
    private val key: (MediaPlayer.TrackDescription) -> Any,
    private val items: List<MediaPlayer.TrackDescription>,
) : (Int) -> Any {
    /**
     * The key comes from the item, not its position. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
