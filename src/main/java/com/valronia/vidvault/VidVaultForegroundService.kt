package com.valronia.vidvault

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps Server 1 downloads alive while the app is in the background.
 *
 * Lifecycle model:
 *  - a single ongoing foreground notification shows the current
 *    download progress (or the queued / idle state).
 *  - a separate "download complete" notification per finished download.
 *  - the service shuts itself down a few seconds after the last job
 *    stops and calls `stopForeground`.
 *
 * Started via [start]; updates follow the job state in [VidVaultDownloads].
 */
class VidVaultForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var observeJob: Job? = null
    private var idleSince = 0L
    private var wakeLock: PowerManager.WakeLock? = null

    /** Latest notification, reused when the service is (re)started. */
    @Volatile private var current: Notification? = null

    /** Throttle timestamp for notification updates. */
    private var lastUpdate = 0L

    /**
     * `startId` of the most recent `onStartCommand`. Passed to [stopSelf]
     * so teardown only actually stops the service if no *newer* start
     * command has arrived since — a stale stopSelf must not take out a
     * live service.
     */
    @Volatile private var lastStartId = 0

    /**
     * Moving average of download speed across the update ticks. The ETA
     * is computed from this instead of the raw per-tick speed so it
     * doesn't flicker on every notification update.
     */
    private var smoothedSpeed = 0.0

    /** Jobs already announced with a complete notification, so a
     *  re-emitted DONE state doesn't notify twice. */
    private val seenDone = HashSet<String>()
    /**
     * True until the first handled snapshot, which seeds seenDone instead of announcing.
     */
    private var firstUpdate = true

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    // Not sticky: the OS doesn't recreate the service after killing it.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // Reuse the last notification so a restart doesn't briefly show the idle text over live
        // progress.
        val initial = current ?: buildIdle()
        // startForeground runs on every start command, STOP included, so a start made via
        // startForegroundService always meets its foreground deadline.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTIFICATION_ID,
                initial,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, initial)
        }

        when (intent?.action) {
            ACTION_STOP -> {
                // STOP while work is queued or downloading keeps the service observing instead of
                // tearing it down.
                val orphaned = VidVaultDownloads.jobs().any {
                    it.status == VidVaultJob.Status.QUEUED ||
                        it.status == VidVaultJob.Status.DOWNLOADING
                }
                if (orphaned) {
                    startObserving() // live progress resumes reporting
                } else {
                    stopEverything()
                }
            }
            else -> startObserving()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releaseWakeLock()
        observeJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    // The foreground-service time limit was reached: stop right away so
    // the OS doesn't kill the process.
    override fun onTimeout(startId: Int, foregroundServiceType: Int) {
        releaseWakeLock()
        observeJob?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Scope the stop to the timed-out start command so it can't kill a
        // NEWER service the user just (re)started — see [lastStartId] and
        // [stopEverything].
        stopSelf(startId)
    }

    private fun startObserving() {
        // Only one running collector per service instance, even when several start commands
        // arrive; one cancelled by a timeout or teardown is replaced.
        if (observeJob?.isActive == true) return
        observeJob = serviceScope.launch {
            VidVaultDownloads.state.collectLatest { snapshot ->
                // Throttle, but always let idle snapshots through.
                // Non-idle snapshots that arrive within 1000 ms of the last handled one wait out the
                // rest of it, and a newer snapshot replaces a waiting one; idle snapshots always
                // pass so the idle notification and the shutdown countdown below are never held
                // back.
                val wait = lastUpdate + 1000 - System.currentTimeMillis()
                if (wait > 0 && !isIdle(snapshot)) delay(wait)
                lastUpdate = System.currentTimeMillis()
                update(snapshot)
                // With no later snapshot, the idle one is handled again once the countdown has run,
                // which stops the service.
                if (isIdle(snapshot)) {
                    delay(IDLE_SHUTDOWN_MS + 1)
                    update(snapshot)
                }
            }
        }
    }

    private fun isIdle(snapshot: List<VidVaultJob>): Boolean =
        snapshot.none {
            it.status == VidVaultJob.Status.QUEUED ||
                it.status == VidVaultJob.Status.DOWNLOADING
        }

    private fun update(snapshot: List<VidVaultJob>) {
        val active = snapshot.filter { it.status == VidVaultJob.Status.DOWNLOADING }
        val queued = snapshot.count { it.status == VidVaultJob.Status.QUEUED }

        // Hold a partial CPU wake lock while data is actually moving so the
        // downloads keep flowing with the screen off; drop it the moment nothing
        // is downloading (queued / paused waits don't need the CPU up).
        if (active.isNotEmpty()) acquireWakeLock() else releaseWakeLock()

        val notification = when {
            active.isNotEmpty() -> buildDownloading(active, queued)
            queued > 0 -> buildQueued(queued, snapshot.count { it.status == VidVaultJob.Status.PAUSED })
            else -> {
                smoothedSpeed = 0.0
                buildIdle()
            }
        }
        current = notification
        // Any exception from notify is swallowed so it can't cancel the collecting coroutine.
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification)
        }

        // Once-per-download completion notifications.
        if (firstUpdate) {
            // First snapshot after (re)start: anything already DONE was
            // notified in a previous session — don't re-announce.
            firstUpdate = false
            snapshot.filter { it.status == VidVaultJob.Status.DONE }
                .forEach { seenDone.add(it.id) }
        } else {
            // seenDone.add returns true only for an id not seen before, so this filter both tests
            // and records, and each DONE job is announced once per service instance.
            snapshot.filter { it.status == VidVaultJob.Status.DONE && seenDone.add(it.id) }
                .forEach { notifyComplete(it) }
        }

        // Idle for a few seconds -> tear the service down. The delay
        // avoids flapping if the next job starts right behind the last.
        if (isIdle(snapshot)) {
            // The first idle snapshot records the time, and an idle one handled more than
            // IDLE_SHUTDOWN_MS (3 s) after it stops the service. Any busy snapshot resets the
            // countdown.
            if (idleSince == 0L) idleSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - idleSince > IDLE_SHUTDOWN_MS) stopEverything()
        } else idleSince = 0L
    }

    private fun stopEverything() {
        releaseWakeLock()
        observeJob?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Scope the stop to the currently-known start command. A bare
        // stopSelf() kills the service regardless of intervening starts.
        // stopSelf(lastStartId) is a no-op if a newer start arrived since.
        stopSelf(lastStartId)
        // Cancel the scope's work; the scope itself stays usable for a newer start command and is
        // cancelled in onDestroy.
        serviceScope.coroutineContext.cancelChildren()
    }

    /**
     * Hold a partial wake lock while downloading so the downloads keep
     * running with the screen off. Ref-counted off: the service toggles it
     * explicitly in [update]. Safety timeout so a wedged job can never
     * leave a lock held forever.
     */
    private fun acquireWakeLock() {
        runCatching {
            val pm = getSystemService(PowerManager::class.java)
            // The lock is created once and reused. It is not ref-counted, so a single release
            // frees it however many times it was acquired.
            val lock = wakeLock ?: pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$packageName:Server1Downloads",
            ).apply { setReferenceCounted(false) }.also { wakeLock = it }
            // The lock is not ref-counted, so acquiring only when not held keeps the 10 min
            // timeout counting from the first acquire. Once it lapses, the next busy tick takes it
            // again.
            if (!lock.isHeld) lock.acquire(WAKE_LOCK_MAX_MS)
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    // ---- Notification builders ----

    private fun builder(
        channel: String = CHANNEL_ID,
        smallIcon: Int = android.R.drawable.stat_sys_download,
    ): Notification.Builder {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, channel)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setSmallIcon(smallIcon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent())
        return b
    }

    private fun buildIdle(): Notification =
        builder().setContentTitle("Server 1")
            .setContentText("No active downloads").build()

    private fun buildDownloading(active: List<VidVaultJob>, queued: Int): Notification {
        val first = active.first()
        val percent = first.percent
        val total = first.total
        // A total of zero or less means the size is unknown, so the bar is indeterminate and no
        // percent is shown.
        val indeterminate = total <= 0L
        // Smooth the speed across ticks before it feeds the ETA: keep 80% of
        // the running average, blend in 20% of the new sample.
        smoothedSpeed = if (smoothedSpeed <= 0.0) first.speed.toDouble()
        else smoothedSpeed * 0.8 + first.speed * 0.2
        val eta = when {
            indeterminate -> "estimating…"
            // Example: total 100,000,000, bytes 40,000,000, speed 2,000,000 B/s gives 30 s, shown
            // as "<1 min left". Requiring more than 1 B/s avoids dividing by zero.
            smoothedSpeed > 1 -> formatEta(((total - first.bytes) / smoothedSpeed).toLong())
            else -> "estimating…"
        }
        val more = when {
            // Extra active downloads take precedence over the queued count. Only one of the two is
            // shown.
            active.size > 1 -> "+${active.size - 1} more"
            queued > 0 -> "$queued waiting"
            else -> null
        }
        val parts = buildList {
            if (!indeterminate) add("$percent%")
            add(formatSpeed(first.speed))
            add(eta)
            if (more != null) add(more)
        }
        val title = first.displayTitle.ifBlank { "Server 1 download" }
        return builder()
            .setContentTitle(title)
            .setContentText(parts.joinToString("  ·  "))
            .setProgress(100, percent, indeterminate)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
    }

    private fun buildQueued(queued: Int, paused: Int): Notification {
        val text = buildString {
            append("$queued waiting")
            if (paused > 0) append("  ·  $paused paused")
        }
        return builder(smallIcon = android.R.drawable.stat_sys_download)
            .setContentTitle("Server 1")
            .setContentText(text)
            .setProgress(100, 0, true)
            .build()
    }

    /** Per-title download-complete notification. */
    private fun notifyComplete(job: VidVaultJob) {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, COMPLETE_CHANNEL_ID)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        val notification = b
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(job.displayTitle.ifBlank { "Download" })
            .setContentText("Download complete")
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())
            .build()
        // Id is 2000 plus the low 16 bits of the id's hash, so it falls in 2000..67535 and never
        // equals NOTIFICATION_ID (2). Two job ids with the same low 16 bits share a slot, and the
        // later notification replaces the earlier one.
        runCatching {
            getSystemService(NotificationManager::class.java).notify(
                COMPLETE_ID_BASE + (job.id.hashCode() and 0xFFFF),
                notification,
            )
        }
    }

    private fun openAppIntent(): PendingIntent? {
        // Returns null when the package has no launch activity, leaving the notification without a
        // tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        return PendingIntent.getActivity(
            this, 0, launch, PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createChannels() {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance keeps the frequent progress updates silent. Completion uses default
        // importance so it alerts.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Server 1 downloads",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        nm.createNotificationChannel(
            NotificationChannel(
                COMPLETE_CHANNEL_ID,
                "Download complete",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
    }

    /**
     * Example: 3725 s gives "1 h 2 min left".
     */
    private fun formatEta(seconds: Long): String = when {
        seconds < 60 -> "<1 min left"
        seconds < 3600 -> "${seconds / 60} min left"
        else -> "${seconds / 3600} h ${(seconds % 3600) / 60} min left"
    }

    private fun formatSpeed(bytesPerSec: Long): String =
        when {
            // Decimal units. 1,500,000 gives "1.5 MB/s", and 999,999 gives "999 KB/s" because of
            // integer division. Locale.US keeps "." as the decimal mark.
            bytesPerSec >= 1_000_000 -> "%.1f MB/s".format(Locale.US, bytesPerSec / 1_000_000.0)
            else -> "%d KB/s".format(Locale.US, bytesPerSec / 1_000)
        }

    companion object {
        const val ACTION_START = "com.valronia.vidvault.START"
        const val ACTION_STOP = "com.valronia.vidvault.STOP"
        const val NOTIFICATION_ID = 2
        const val CHANNEL_ID = "vidvault_foreground"
        const val COMPLETE_CHANNEL_ID = "vidvault_complete"
        private const val IDLE_SHUTDOWN_MS = 3_000L
        private const val COMPLETE_ID_BASE = 2000
        // Safety timeout for the partial wake lock so a wedged download can
        // never keep the CPU up forever (10 min).
        private const val WAKE_LOCK_MAX_MS = 10 * 60 * 1000L

        fun start(context: Context) {
            val intent = Intent(context, VidVaultForegroundService::class.java)
                .setAction(ACTION_START)
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent)
            else context.startService(intent)
        }

        /**
         * Stop the service if nothing is queued or downloading. A `STOP`
         * intent while jobs are QUEUED/DOWNLOADING just keeps the service
         * observing, so this is safe to call unconditionally.
         */
        fun stopIfIdle(context: Context) {
            // On API 26+ startService can throw when the app is in the background. The failure is
            // swallowed.
            runCatching {
                val intent = Intent(context, VidVaultForegroundService::class.java)
                    .setAction(ACTION_STOP)
                context.startService(intent)
            }
        }
    }
}
