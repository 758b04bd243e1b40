package com.valronia.videoplayer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps without acting on them, so they don't reach whatever lies
// underneath.
val TapIgnoreHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Without onDoubleTap, each tap is reported at once instead of waiting to rule out a double
    // tap.
    detectTapGestures(onTap = { /* ignored */ })
}
