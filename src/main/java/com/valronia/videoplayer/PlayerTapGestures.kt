package com.valronia.videoplayer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import org.videolan.libvlc.MediaPlayer

// Player tap / double-tap pointerInput handler, built from the captured gesture
// state. Double-tap (left/right half) seeks ±10 s and shows a brief flash; single
// tap toggles the controls (or closes the tracks panel).
fun playerTapGestures(
    locked: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    mp: MediaPlayer,
    flash: MutableState<Flash?>,
    controlsVisible: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = { pos ->
            if (!(locked.value) && !(panelOpen.value)) {
                // Double taps do nothing while locked or with the panel open. A tap exactly on the
                // midline counts as right, so it seeks forward.
                val right = pos.x >= size.width / 2
                val delta = if (right) 10_000L else -10_000L
                skip(mp, delta)
                // Each double tap replaces any earlier flash with a new timestamp.
                flash.value = Flash(
                    right,
                    if (right) "+10s" else "−10s",
                    System.nanoTime(),
                )
            }
        },
        onTap = {
            // While the panel is open a tap only closes it.
            if (panelOpen.value) {
                panelOpen.value = false
            } else {
                // Single taps are not blocked by the lock, so the controls can still be toggled
                // while locked.
                controlsVisible.value = !(controlsVisible.value)
            }
        },
    )
}
