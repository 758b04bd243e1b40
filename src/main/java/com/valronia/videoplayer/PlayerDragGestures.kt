package com.valronia.videoplayer

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import org.videolan.libvlc.MediaPlayer
import kotlin.math.abs
import kotlin.math.roundToInt

// Player drag pointerInput handler, built from the captured gesture state. A
// horizontal drag seeks; a vertical drag on the left half adjusts brightness and
// on the right half adjusts the stream volume. The direction is decided once per
// gesture, on its first drag event.
@Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
fun playerDragGestures(
    locked: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    mp: MediaPlayer,
    activity: Activity?,
    am: AudioManager,
    maxVol: Int,
    hud: MutableState<Hud?>,
    dragging: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    posMs: MutableLongState,
    dragPos: MutableFloatState,
): PointerInputEventHandler = PointerInputEventHandler {
    // Lock and panel state are read once, when this block starts. A later change only applies if
    // the pointerInput block restarts.
    if (!(locked.value) && !(panelOpen.value)) {
        var startPos = 0L
        // Horizontal drag so far in this gesture, in px.
        var dragX = 0f
        var left = true
        // level is a 0..1 fraction of either brightness or volume, chosen at drag start.
        var level = 0f
        var gd = false
        var horizontal = false
        detectDragGestures(
            onDragStart = { pos ->
                startPos = mp.time; dragX = 0f; left = pos.x < size.width / 2; gd = false
                level = if (left) readBrightness(activity) else am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVol
            },
            onDragEnd = { hud.value = null; dragging.value = false; flash.value = null },
            onDragCancel = { hud.value = null; dragging.value = false; flash.value = null },
            onDrag = { change, drag ->
                change.consume()
                if (!gd) {
                    // Direction is fixed by the first drag delta, with ties going to horizontal.
                    // Later movement cannot switch the mode.
                    horizontal = abs(drag.x) >= abs(drag.y); gd = true
                }
                if (horizontal) {
                    // Length is floored at 1 ms so coerceIn never gets an empty range when the
                    // length is zero or negative.
                    val dur = mp.length.coerceAtLeast(1L)
                    // The drag so far is scaled so half the width spans the whole duration, then
                    // added to the start position. For example, a 100 px drag on a 1000 px width
                    // in a 60 min video moves 12 min.
                    dragX += drag.x
                    mp.setTime((startPos + (dragX / size.width * dur * 2f).toLong()).coerceIn(0L, dur))
                    posMs.longValue = mp.time; dragging.value = true; dragPos.floatValue = mp.time.toFloat()
                    val secs = (dragX / size.width * dur * 2f).toLong() / 1000L
                    // %+d always shows a sign, as in +12s or -3s.
                    flash.value = Flash(secs >= 0, "%+ds".format(secs), System.nanoTime())
                } else {
                    // Dragging up raises the level. A full-height drag changes it by 1.3, so about
                    // 77% of the height covers 0..1.
                    val delta = -drag.y / size.height * 1.3f
                    level = (level + delta).coerceIn(0f, 1f)
                    if (left) {
                        // Brightness: apply directly, show a HUD only.
                        activity?.window?.apply {
                            // Attributes are reassigned so the window applies the change. The
                            // floor of 0.01 means a level of 0 is never applied as brightness.
                            val a = attributes; a.screenBrightness = level.coerceAtLeast(0.01f); attributes = a
                        }
                        hud.value = Hud(false, level)
                    } else {
                        // Volume: no flags, so no system UI; our own HUD shows the level.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, (level * maxVol).roundToInt(), 0)
                        hud.value = Hud(true, level)
                    }
                }
            },
        )
    }
}
