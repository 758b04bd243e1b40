package com.valronia.videoplayer

import androidx.compose.runtime.DisposableEffectResult
import org.videolan.libvlc.MediaPlayer

// Detaches the player's event listener when the effect leaves composition.
class ClearEventListener(private val mp: MediaPlayer) : DisposableEffectResult {
    /**
     * Passing null drops the listener, so player events stop arriving after disposal.
     */
    override fun dispose() = mp.setEventListener(null)
}
