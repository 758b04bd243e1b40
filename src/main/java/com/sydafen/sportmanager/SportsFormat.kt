package com.sydafen.sportmanager

object SportsFormat {
    /** How long after its start a match still counts as live. */
    private const val LIVE_MS = 3 * 60 * 60_000L

    /** True from a match's start until LIVE_MS after it. */
    fun isLiveWindow(dateMs: Long, now: Long = System.currentTimeMillis()): Boolean =
        now >= dateMs && now < dateMs + LIVE_MS
}
