/*
 * Schedules one-shot alarms that fire a broadcast to MatchStartedReceiver at a match's start time,
 * and posts the "has started" notification. All state lives in one private SharedPreferences file:
 * each scheduled match stores its title under its id and its start time under the id plus ".date".
 * The presence of the id key is what isScheduled and toggle treat as "scheduled". rescheduleAll
 * rebuilds alarms from that file, and showStartedNotification clears a match's entries after
 * posting.
 */
package com.valronia

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder
import com.sydafen.sportmanager.Match

object MatchReminders {
    private const val PREFS = "match_start_reminders"
    private const val CHANNEL_ID = "match_start_reminders"

    fun isScheduled(context: Context, matchId: String): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(matchId)
    }

    /**
     * Flips the reminder for a match and returns the new state. It returns false after cancelling
     * an existing reminder or when the start time is not in the future, and true after scheduling.
     * The PendingIntent is rebuilt in both branches because AlarmManager.cancel matches by intent
     * equality (action and component), not by object identity.
     */
    fun toggle(context: Context, match: Match): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = alarmIntent(context, match.id, match.title, match.date)
        return if (prefs.contains(match.id)) {
            manager.cancel(intent)
            intent.cancel()
            prefs.edit()
                .remove(match.id)
                .remove(dateKey(match.id))
                .apply()
            false
        } else {
            // A start time at or before now is rejected without storing anything. For example,
            // date 1000 with now 2000 returns false, and isScheduled stays false.
            if (match.date <= System.currentTimeMillis()) return false
            // Exact alarms are used only on Android 12+ when the app may schedule them. Otherwise,
            // and on every older version, an inexact while-idle alarm is set, which the system may
            // deliver later than match.date.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, match.date, intent)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, match.date, intent)
            }
            // The title and date are written after the alarm is set, so rescheduleAll can rebuild
            // the same alarm from them alone.
            prefs.edit()
                .putString(match.id, match.title)
                .putLong(dateKey(match.id), match.date)
                .apply()
            true
        }
    }

    /**
     * Walks every stored entry and re-registers its alarm at the stored start time; entries whose
     * start time has passed are deleted instead.
     */
    internal fun rescheduleAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        // Only title entries (String values whose key lacks the ".date" suffix) drive the loop,
        // and the matching Long is read by key. A title with no stored date reads as 0L, so it
        // counts as past and is removed.
        prefs.all.forEach { (key, value) ->
            if (value is String && !key.endsWith(".date")) {
                val startAt = prefs.getLong(dateKey(key), 0L)
                if (startAt <= now) {
                    // Drop reminders whose start time has already passed.
                    prefs.edit().remove(key).remove(dateKey(key)).apply()
                } else {
                    val intent = alarmIntent(context, key, value, startAt)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, intent)
                    } else {
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, intent)
                    }
                }
            }
        }
    }

    private fun dateKey(matchId: String): String = "$matchId.date"

    /**
     * The action embeds the match id, so intents for different matches never compare equal even if
     * two ids share a hashCode request code. FLAG_UPDATE_CURRENT refreshes the extras on an
     * existing PendingIntent.
     */
    private fun alarmIntent(context: Context, matchId: String, title: String, date: Long): PendingIntent {
        val intent = Intent(context, MatchStartedReceiver::class.java).apply {
            action = "${context.packageName}.MATCH_STARTED.$matchId"
            putExtra("matchId", matchId)
            putExtra("matchTitle", title)
            putExtra("matchDate", date)
        }
        return PendingIntent.getBroadcast(
            context,
            matchId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Posts a high-priority notification whose tap and "Watch now" action both open
     * sportsMatchFragment in MainActivity with the match id and title. It then forgets the
     * reminder, so isScheduled returns false afterwards.
     */
    internal fun showStartedNotification(context: Context, matchId: String, title: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8.0. Creating the channel on each call
        // keeps an existing channel's importance and user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Match reminders",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        val openMatchIntent = NavDeepLinkBuilder(context)
            .setComponentName(MainActivity::class.java)
            .setGraph(R.navigation.nav_graph)
            .setDestination(R.id.sportsMatchFragment)
            .setArguments(bundleOf("matchId" to matchId, "matchTitle" to title))
            .createPendingIntent()

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("$title has started")
            .setContentText("The match is live. Tap to watch now.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$title has started. Open the match to watch now.")
            )
            .setContentIntent(openMatchIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, "Watch now", openMatchIntent)
            .build()

        // The notification id is the match id's hashCode, so a later notification for the same
        // match replaces the earlier one. Any exception from notify is swallowed, so the stored
        // entries below are still cleared.
        runCatching {
            NotificationManagerCompat.from(context).notify(matchId.hashCode(), notification)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(matchId)
            .remove(dateKey(matchId))
            .apply()
    }
}
