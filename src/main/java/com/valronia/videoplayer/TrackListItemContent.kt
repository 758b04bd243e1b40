/*
 * Builds one selectable row per track for a lazy list, marked selected when its id equals
 * selectedId; clicking a row selects that track on the player as audio or subtitle, depending on
 * isAudio.
 */
package com.valronia.videoplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import org.videolan.libvlc.MediaPlayer

// Item content of the tracks list: one selectable row per track.
class TrackListItemContent(
    private val items: List<MediaPlayer.TrackDescription>,
    private val selectedId: Int,
    private val isAudio: Boolean,
    private val mp: MediaPlayer,
    private val trackTick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // A track with a null name is labelled by its id instead, such as "Track 3".
        TrackRow(
            label = t.name ?: "Track ${t.id}", selected = selectedId == t.id,
            onClick = remember(isAudio, mp, t) {
                {
                    if (isAudio) mp.setAudioTrack(t.id) else mp.setSpuTrack(t.id)
                    // Each click changes this counter, even when the same track is picked again,
                    // so anything reading trackTick is notified.
                    trackTick.intValue += 1
                }
            },
        )
    }
}
