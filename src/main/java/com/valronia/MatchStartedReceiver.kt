package com.valronia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires for a match reminder's alarm (extras matchId, matchTitle, matchDate) and posts the "has
 * started" notification; after a restart it sets the pending reminders' alarms again.
 */
class MatchStartedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            MatchReminders.rescheduleAll(context)
            return
        }
        val matchId = intent.getStringExtra("matchId") ?: return
        MatchReminders.showStartedNotification(context, matchId, intent.getStringExtra("matchTitle").orEmpty())
    }
}
