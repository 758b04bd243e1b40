/*
 * Holds one saved playback position and derives a whole percentage and a finished flag from it.
 */
package com.valronia.videoplayer

import kotlin.ranges.coerceIn

data class PlaybackRecord(
    val key: String,
    val title: String,
    val uriString: String,
    val positionMs: Long,
    val durationMs: Long,
    val timestamp: Long
) {
    fun getPercent(): Int {
        return if (durationMs > 0) {
            (positionMs.toDouble() / durationMs.toDouble() * 100.0).toInt().coerceIn(0, 100)
        } else 0
    }

    // Counted as watched once 95% or more has been played
    fun isFinished(): Boolean {
        return getPercent() >= 95
    }
}
