package com.valronia

import com.sydafen.sportmanager.SportsFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val DATE_FMT = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault())

/** Build a compact label for kickoff. */
fun kickoffText(ms: Long, now: Long = System.currentTimeMillis()): String {
    // Truncates: 90,000 ms ahead gives 1; under a minute gives 0.
    val min = (ms - now) / 60000L
    // Inside the live window the match is shown as LIVE.
    return when {
        SportsFormat.isLiveWindow(ms, now) -> "LIVE"
        min in 1..59 -> "Starts in ${min}m"
        // 125 minutes shows "2h 5m".
        min in 60..1439 -> "Starts in ${min / 60}h ${min % 60}m"
        else -> DATE_FMT.format(Date(ms))
    }
}
