/*
 * Runs the torrent engine inside a foreground service and mirrors its download list into one
 * ongoing notification, plus a separate notification per finished torrent. Each command first
 * promotes the service to the foreground, then acts on the intent action: start, stop, pause all
 * or resume all. Starting also begins collecting the engine's downloads and events. Each downloads
 * emission, at most one per second, picks a downloading, paused or idle notification and holds or
 * releases a partial wake lock. The Pause and Resume buttons send intents back to this service,
 * and the shared fields are written from coroutines on Dispatchers.Default.
 */
package com.sydafen.torrentmanager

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TorrentForegroundService : Service() {

    /**
     * Lazy because the service has no attached context while its fields initialize; the engine is
     * first resolved inside a command or coroutine.
     */
    private val engine by lazy { TorrentEngine.getInstance(applicationContext) }
    /**
     * SupervisorJob keeps one failed child from cancelling the others; once the scope is cancelled
     * on stop or destroy, later launches never run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var observeJob: Job? = null
    private var eventsJob: Job? = null
    /**
     * Moving average of the total download speed in bytes per second, kept across updates and
     * reset to zero when nothing is downloading or paused.
     */
    private var smoothedSpeed: Double = 0.0
    /**
     * Wall-clock milliseconds of the last shown update; zero lets the first emission show at once.
     */
    private var lastUpdate: Long = 0L
    /**
     * Last posted foreground notification, reused on later commands so a repeated start doesn't
     * flash the idle text; written on worker threads and read on the main thread, hence volatile.
     */
    @Volatile private var current: Notification? = null
    private var downloadWakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command, stop included, promotes the service first, because start() uses
        // startForegroundService on O and later, and the system expects startForeground soon
        // after.
        val notification = current ?: buildIdle()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        when (intent?.action) {
            ACTION_STOP, ACTION_SHUTDOWN -> {
                // Observers are cancelled before the engine stops so no late update reposts the
                // notification after it is removed.
                observeJob?.cancel()
                eventsJob?.cancel()
                scope.launch {
                    engine.stop()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    // Cancelling the scope last also ends this coroutine, after stopSelf has been
                    // requested.
                    scope.cancel()
                }
            }
            // Reads a one-time snapshot of the list; downloads that start afterwards are not
            // paused.
            ACTION_PAUSE_ALL -> scope.launch {
                engine.downloads.value
                    .filter(::isActiveDownload)
                    .filter { it.state == TorrentState.DOWNLOADING }
                    .forEach { engine.pause(it.torrentId) }
            }
            ACTION_RESUME_ALL -> scope.launch {
                engine.downloads.value
                    .filter(::isActiveDownload)
                    .filter { it.state == TorrentState.PAUSED }
                    .forEach { engine.resume(it.torrentId) }
            }
            // A null action is what the system delivers when it restarts this sticky service, so a
            // restart also restarts the engine and observers.
            null, ACTION_START -> {
                // An engine that can't start stays stopped; the waiting download reports it.
                scope.launch { runCatching { engine.start() } }
                // Safe to call on every start: each collector is launched only while its job is
                // null.
                startObserving()
            }
            else -> {}
        }
        return START_STICKY
    }

    override fun onDestroy() {
        releaseDownloadWakeLock()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the foreground time allowed for this service type runs out; the service stops
     * itself even if the engine's stop throws.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        scope.launch {
            runCatching { engine.stop() }
            releaseDownloadWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }

    private fun startObserving() {
        if (observeJob == null) {
            observeJob = scope.launch {
                engine.downloads.collectLatest { items ->
                    // Emissions less than one second after the last shown one wait out the rest of
                    // that second; a newer emission replaces a waiting one, so the last is shown.
                    val wait = lastUpdate + 1000 - System.currentTimeMillis()
                    // Example: last shown at 10000 ms, emission at 10300 waits 700 ms; one
                    // arriving at 10500 cancels that wait and waits 500 ms instead.
                    if (wait > 0) delay(wait)
                    lastUpdate = System.currentTimeMillis()
                    update(items)
                }
            }
        }
        if (eventsJob == null) {
            eventsJob = scope.launch {
                // Plain collect, not collectLatest, so every Finished event gets its own
                // completion notification.
                engine.events.collect { event ->
                    if (event is TorrentEvent.Finished) {
                        notifyComplete(event.torrentId)
                    }
                }
            }
        }
    }

    private fun update(items: List<TorrentDownload>) {
        val active = items.filter(::isActiveDownload)
        val downloading = active.filter { it.state == TorrentState.DOWNLOADING }
        val paused = active.filter { it.state == TorrentState.PAUSED }
        // Checking counts as work for the wake lock but not for the notification text; paused
        // downloads alone let the lock go.
        if (active.any {
                it.state == TorrentState.DOWNLOADING || it.state == TorrentState.CHECKING
            }
        ) {
            acquireDownloadWakeLock()
        } else {
            releaseDownloadWakeLock()
        }

        val notification = when {
            // Downloading wins over paused: with two downloading and one paused, only "2
            // downloads" and a Pause button show.
            downloading.isNotEmpty() -> buildDownloading(downloading)
            paused.isNotEmpty()      -> buildPaused(paused)
            else                     -> {
                smoothedSpeed = 0.0
                buildIdle()
            }
        }
        current = notification
        // Posting under the foreground ID replaces the service's own notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    private fun acquireDownloadWakeLock() {
        // Any failure to create or acquire the lock is swallowed, so downloads go on without it.
        runCatching {
            val lock = downloadWakeLock ?: run {
                val powerManager = getSystemService(PowerManager::class.java)
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "$packageName:TorrentDownloads",
                ).also {
                    // Not reference-counted, so a single release frees the lock however many
                    // updates acquired it; the isHeld check below also avoids repeat acquires.
                    it.setReferenceCounted(false)
                    downloadWakeLock = it
                }
            }
            if (!lock.isHeld) lock.acquire()
        }
    }

    private fun releaseDownloadWakeLock() {
        runCatching {
            downloadWakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    /**
     * Alerting only once keeps the one-second updates silent after the first post.
     */
    private fun builder(): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent())

    private fun buildIdle(): Notification =
        builder()
            .setContentTitle("Torrent manager")
            .setContentText("No active downloads")
            .build()

    private fun buildDownloading(items: List<TorrentDownload>): Notification {
        val totalWanted = items.sumOf { it.totalWanted }
        val totalDone   = items.sumOf { it.totalWantedDone }
        val totalSpeed  = items.sumOf { it.downloadSpeed }.toDouble()
        // Multiplying before dividing keeps whole percents: 250 done of 1000 wanted gives 25.
        val progress    = if (totalWanted > 0) ((totalDone * 100) / totalWanted).toInt().coerceIn(0, 100) else 0
        val rawSpeed = totalSpeed
        // Example: smoothed 1000 and raw 2000 give 800 + 400 = 1200 bytes per second.
        smoothedSpeed = if (smoothedSpeed <= 0) rawSpeed else smoothedSpeed * 0.8 + rawSpeed * 0.2
        // ETA uses the smoothed speed while the text shows the raw speed: 600000 bytes left at
        // 1200 B/s is 500 s, shown as "8 min left".
        val etaSeconds  = if (smoothedSpeed > 1.0) (totalWanted - totalDone) / smoothedSpeed else -1.0
        val eta         = if (smoothedSpeed > 1.0) formatEta(etaSeconds.toLong()) else "calculating…"

        val symbolicTitle = if (items.size == 1) items[0].name else "${items.size} downloads"
        val symbolicText  = "$progress% · $eta · ${formatSpeed(totalSpeed.toLong())}"

        return builder()
            .setContentTitle(symbolicTitle)
            .setContentText(symbolicText)
            .setProgress(100, progress, totalWanted <= 0)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .addAction(action("Pause", ACTION_PAUSE_ALL))
            .build()
    }

    private fun buildPaused(items: List<TorrentDownload>): Notification {
        val title = if (items.size == 1) items[0].name else "${items.size} downloads"
        return builder()
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .setContentTitle(title)
            .setContentText("Paused")
            .addAction(action("Resume", ACTION_RESUME_ALL))
            .build()
    }

    private fun notifyComplete(torrentId: String) {
        // The name comes from the current snapshot and falls back to "Download" once the torrent
        // is gone from the list.
        val name = engine.downloads.value.find { it.torrentId == torrentId }?.name ?: "Download"
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, COMPLETE_CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(name)
                .setContentText("Download complete")
                .setAutoCancel(true)
                .setContentIntent(openAppIntent())
                .build()
        getSystemService(NotificationManager::class.java)
            .notify(COMPLETE_ID_BASE + (torrentId.hashCode() and 0xFFFF), notification)
    }

    private fun action(label: String, actionName: String): Notification.Action {
        val intent = Intent(this, TorrentForegroundService::class.java).apply { action = actionName }
        // Request codes differ per action name, so the Pause and Resume intents are kept as
        // separate PendingIntents.
        val pending = PendingIntent.getService(
            this, actionName.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(0, label, pending).build()
    }

    private fun openAppIntent(): PendingIntent? {
        // Without a launch activity the notification simply has no tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Active means bytes are wanted, the torrent isn't finished and it hasn't failed; only these
     * drive the notification, buttons and wake lock.
     */
    private fun isActiveDownload(download: TorrentDownload): Boolean =
        download.totalWanted > 0 && !download.isFinished && download.state != TorrentState.ERROR

    /**
     * Example: 3725 seconds gives "1 h 2 min left"; minutes are truncated, not rounded.
     */
    private fun formatEta(seconds: Long): String = when {
        seconds < 60   -> "<1 min left"
        seconds < 3600 -> "${seconds / 60} min left"
        else           -> "${seconds / 3600} h ${seconds % 3600 / 60} min left"
    }

    /**
     * Locale.US keeps the decimal point; 1500000 gives "1.5 MB/s", and 999999 truncates to "999
     * KB/s".
     */
    private fun formatSpeed(bytesPerSec: Long): String = when {
        bytesPerSec >= 1_000_000 -> "%.1f MB/s".format(Locale.US, bytesPerSec / 1_000_000.0)
        else                     -> "%d KB/s".format(Locale.US, bytesPerSec / 1_000)
    }

    private fun createChannels() {
        // Channels exist only from O on; low importance keeps the ongoing notification quiet,
        // while completions use default importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Torrent downloads",
                NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(COMPLETE_CHANNEL_ID, "Download complete",
                NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    companion object {
        const val CHANNEL_ID              = "torrentmanager_foreground"
        const val COMPLETE_CHANNEL_ID     = "torrentmanager_complete"
        const val NOTIFICATION_ID         = 1
        private const val COMPLETE_ID_BASE = 1000

        const val ACTION_START      = "com.sydafen.torrentmanager.START"
        const val ACTION_STOP       = "com.sydafen.torrentmanager.STOP"
        const val ACTION_SHUTDOWN   = "com.sydafen.torrentmanager.SHUTDOWN"
        const val ACTION_PAUSE_ALL  = "com.sydafen.torrentmanager.PAUSE_ALL"
        const val ACTION_RESUME_ALL = "com.sydafen.torrentmanager.RESUME_ALL"

        fun start(context: Context) {
            val intent = Intent(context, TorrentForegroundService::class.java).apply {
                action = ACTION_START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, TorrentForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            // Uses plain startService; onStartCommand still promotes the service before shutting
            // it down.
            context.startService(intent)
        }
    }
}
