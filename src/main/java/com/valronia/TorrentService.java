/*
 * Runs a foreground Android service that downloads torrents from magnet links through a
 * libtorrent4j session. It takes commands as intents and reports back through in-process local
 * broadcasts. ACTION_ADD starts an asynchronous add. The session's alert listener records the
 * hash, and when metadata arrives it broadcasts the video files and pauses the torrent.
 * ACTION_CONFIRM then applies the chosen file priorities and resumes the torrent. A one-second
 * loop broadcasts progress and calls markDone once the selected data is complete. The four hash
 * sets are changed only by tasks on the single worker thread, and a torrent must have received
 * metadata and been confirmed before it gets progress or completion reports.
 */
package com.valronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.ErrorCode;
import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.AddTorrentAlert;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.MetadataReceivedAlert;
import org.libtorrent4j.alerts.TorrentErrorAlert;
import org.libtorrent4j.alerts.TorrentFinishedAlert;

public class TorrentService extends Service {
    private static final String TAG = "TorrentService";
    private static final String CHANNEL_ID = "torrent_channel";
    /**
     * Passed to startForeground, which Android rejects if the id is zero.
     */
    private static final int NOTIF_ID = 1;

    /**
     * Command actions handled by onStartCommand. ACTION_ADD reads EXTRA_MAGNET, the other four
     * read EXTRA_TORRENT_ID, and ACTION_CONFIRM also reads EXTRA_INDICES.
     */
    public static final String ACTION_ADD = "ts.ADD";
    public static final String ACTION_RESUME = "ts.RESUME";
    public static final String ACTION_PAUSE = "ts.PAUSE";
    public static final String ACTION_REMOVE = "ts.REMOVE";
    public static final String ACTION_CONFIRM = "ts.CONFIRM";

    public static final String EXTRA_MAGNET = "magnet";
    public static final String EXTRA_TORRENT_ID = "torrentId";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_INDICES = "indices";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SEASON = "season";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them. METADATA
     * carries file_names, file_sizes and file_indices, PROGRESS carries percent, speed, peers,
     * downloaded and totalSize, DONE carries folder, and ERROR carries message.
     */
    public static final String BROADCAST_METADATA = "ts.METADATA";
    public static final String BROADCAST_PROGRESS = "ts.PROGRESS";
    public static final String BROADCAST_DONE = "ts.DONE";
    public static final String BROADCAST_ERROR = "ts.ERROR";

    /**
     * Created and started in initSession during onCreate and stopped in onDestroy. Every handle
     * lookup goes through its native find_torrent.
     */
    private SessionManager session;
    private HandlerThread workerThread;
    /**
     * Posts onto workerThread's looper, so all posted tasks run one at a time in FIFO order; that
     * ordering is what keeps the unsynchronized sets consistent.
     */
    private Handler worker;

    /**
     * Hex info-hashes of every torrent the session reported as added or as having metadata. The
     * progress loop walks this set.
     */
    private final Set<String> torrentIds = new HashSet<>();
    /** Hashes whose metadata has arrived. */
    private final Set<String> readyIds = new HashSet<>();
    /** Hashes whose user-selected file priorities have been applied via prioritizeFiles(). */
    private final Set<String> confirmedIds = new HashSet<>();
    /** Hashes that already emitted BROADCAST_DONE, so completion is never reported twice. */
    private final Set<String> doneIds = new HashSet<>();

    /**
     * Kept in a field so onDestroy can cancel it, because it reposts itself every second.
     */
    private Runnable progressRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: Service starting...");
        // The thread must be started before getLooper is called, otherwise no looper exists for
        // the Handler.
        workerThread = new HandlerThread("torrent-worker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // On API 26+ the foreground notification needs its channel to already exist, so the
        // channel is created before startForeground.
        createNotificationChannel();
        startForeground(NOTIF_ID, buildNotification("Torrent service running"));
        // Runs last because the alert listener and progress loop post to worker, which must
        // already exist.
        initSession();
    }

    /** Looks up a libtorrent TorrentHandle by its hex info-hash. Runs on the worker thread. */
    private TorrentHandle findHandle(String hash) {
        try {
            // A malformed hex string throws here and ends as null. A hash the session does not
            // know yields an invalid handle, which also returns null.
            Sha1Hash sha1 = Sha1Hash.parseHex(hash);
            TorrentHandle h =
                    new TorrentHandle(session.swig().find_torrent(sha1.swig()));
            if (h.isValid()) return h;
        } catch (Exception e) {
            Log.e(TAG, "findHandle failed for " + hash, e);
        }
        return null;
    }

    /**
     * Resolves the path of a torrent's content: the torrent name under its save path, or the
     * save path itself when the name is unavailable.
     */
    private String folderFor(TorrentHandle h) {
        // For example, save path /sdcard/Downloads and name Show give /sdcard/Downloads/Show. A
        // blank name, no metadata or any exception falls back to /sdcard/Downloads.
        String savePath = h.savePath();
        try {
            TorrentInfo info = h.torrentFile();
            String name = info != null ? info.name() : null;
            if (name != null && !name.trim().isEmpty()) {
                return new File(savePath, name).getAbsolutePath();
            }
        } catch (Exception ignored) {}
        return savePath;
    }

    /**
     * Emits BROADCAST_DONE for a completed torrent, but only ONCE, and only when the torrent is
     * genuinely complete: the file priorities for it were confirmed, and the selected files are
     * fully downloaded (total_wanted_done >= total_wanted > 0). This prevents a premature
     * TORRENT_FINISHED from showing the torrent as fully downloaded while only the metadata
     * is present.
     */
    private void markDone(String id) {
        // Runs on the worker thread, from the TORRENT_FINISHED post or from the progress loop, so
        // it reads the sets without locking.
        if (doneIds.contains(id)) return;
        if (!confirmedIds.contains(id)) {
            // No file selection has been confirmed yet.
            Log.w(TAG, "Ignoring TORRENT_FINISHED before file selection was confirmed: " + id);
            return;
        }
        TorrentHandle h = findHandle(id);
        // A removed or unknown hash exits without recording the id, so a later call can still
        // report it.
        if (h == null) return;
        TorrentStatus st = h.status();
        long wanted = st.totalWanted();
        long done = st.totalWantedDone();
        // With wanted=1000 and done=1000 the broadcast goes out. wanted=0, which happens when
        // every file is ignored, is rejected even though done>=wanted.
        if (wanted <= 0 || done < wanted) {
            // Selected files are not fully downloaded yet (premature completion signal).
            Log.w(TAG, "Ignoring premature completion for " + id
                    + " (wanted=" + wanted + ", done=" + done + ")");
            return;
        }
        // Recorded before broadcasting, so if TORRENT_FINISHED and the progress loop both reach
        // this point, only the first sends DONE.
        doneIds.add(id);
        Log.d(TAG, "markDone: Sending DONE broadcast for " + id);
        Intent bi = new Intent(BROADCAST_DONE);
        bi.putExtra(EXTRA_TORRENT_ID, id);
        bi.putExtra("folder", folderFor(h));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    private void initSession() {
        Log.d(TAG, "initSession: Initializing SessionManager...");
        session = new SessionManager();
        // Callbacks here touch the sets only through worker.post, so set changes stay on the
        // worker thread.
        session.addListener(new AlertListener() {
            @Override
            public int[] types() {
                return null; // Listen to all alerts
            }

            @Override
            public void alert(Alert<?> alert) {
                AlertType type = alert.type();
                Log.d(TAG, "Alert received: " + type);
                switch (type) {
                    case ADD_TORRENT: {
                        AddTorrentAlert a = (AddTorrentAlert) alert;
                        ErrorCode ec = a.error();
                        // A failed add records nothing and broadcasts nothing, so the sender gets
                        // no reply for that magnet.
                        if (ec.isError()) {
                            Log.e(TAG, "ADD_TORRENT ERROR: " + ec);
                            return;
                        }
                        // A hex string of the info-hash. It is the id used in every broadcast and
                        // every command, and findHandle parses it back with parseHex.
                        String id = a.handle().infoHash().toString();
                        Log.d(TAG, "ADD_TORRENT: hash=" + id);
                        worker.post(() -> torrentIds.add(id));
                        break;
                    }
                    case METADATA_RECEIVED: {
                        MetadataReceivedAlert a = (MetadataReceivedAlert) alert;
                        TorrentHandle h = a.handle();
                        String id = h.infoHash().toString();
                        Log.d(TAG, "METADATA_RECEIVED: hash=" + id);
                        // Posted rather than done inline, so the broadcast below can go out before
                        // the sets record the hash.
                        worker.post(() -> {
                            torrentIds.add(id);
                            readyIds.add(id);
                        });

                        // Get torrent info and extract file names
                        TorrentInfo ti = h.torrentFile();
                        if (ti == null) {
                            Log.e(TAG, "METADATA_RECEIVED: TorrentInfo is null!");
                            return;
                        }

                        // Matches by lowercase suffix, so "Ep01.MKV" is kept and "sample.txt" is
                        // dropped. Only video files are offered for selection.
                        List<String> videoExtensions = List.of(".mp4", ".mkv", ".avi", ".mov", ".m4v", ".webm");
                        int numFiles = ti.files().numFiles();
                        List<String> names = new ArrayList<>();
                        List<Long> sizes = new ArrayList<>();
                        // Holds each kept file's position in the full file list, which
                        // ACTION_CONFIRM later expects in EXTRA_INDICES.
                        List<Integer> fileIndices = new ArrayList<>();
                        for (int i = 0; i < numFiles; i++) {
                            String fn = ti.files().fileName(i);
                            long fs = ti.files().fileSize(i);
                            if (fn != null && videoExtensions.stream()
                                    .anyMatch(ext -> fn.toLowerCase().endsWith(ext))) {
                                names.add(fn);
                                sizes.add(fs);
                                fileIndices.add(i);
                            }
                        }
                        Log.d(TAG, "METADATA_RECEIVED: Found " + names.size() + " video files out of " + numFiles + " total files");

                        Intent bi = new Intent(BROADCAST_METADATA);
                        bi.putExtra(EXTRA_TORRENT_ID, id);
                        // The three arrays are parallel: entry k of each describes the same file.
                        // If there are no video files they are empty, yet the torrent is still
                        // paused below.
                        bi.putExtra("file_names", names.toArray(new String[0]));
                        bi.putExtra("file_sizes", sizes.stream().mapToLong(Long::longValue).toArray());
                        bi.putExtra("file_indices", fileIndices.stream().mapToInt(Integer::intValue).toArray());
                        LocalBroadcastManager.getInstance(TorrentService.this).sendBroadcast(bi);

                        // Pause until the user has selected which files to download
                        Log.d(TAG, "METADATA_RECEIVED: Pausing handle to wait for user selection");
                        // Because the handler is FIFO, this pause runs after the set updates
                        // posted above.
                        worker.post(h::pause);
                        break;
                    }
                    case TORRENT_FINISHED: {
                        TorrentFinishedAlert a = (TorrentFinishedAlert) alert;
                        String id = a.handle().infoHash().toString();
                        Log.d(TAG, "TORRENT_FINISHED: hash=" + id);
                        // Deferred to the worker so markDone reads the sets on that thread. Its
                        // checks stop early or repeated finish alerts from reporting.
                        worker.post(() -> markDone(id));
                        break;
                    }
                    case TORRENT_ERROR: {
                        TorrentErrorAlert a = (TorrentErrorAlert) alert;
                        String id = a.handle().infoHash().toString();
                        Log.e(TAG, "TORRENT_ERROR: hash=" + id + ", error=" + a.error());
                        // Sent straight from the listener. The torrent stays in every set, so the
                        // progress loop keeps visiting it.
                        Intent ei = new Intent(BROADCAST_ERROR);
                        ei.putExtra(EXTRA_TORRENT_ID, id);
                        ei.putExtra("message", String.valueOf(a.error()));
                        LocalBroadcastManager.getInstance(TorrentService.this).sendBroadcast(ei);
                        break;
                    }
                }
            }
        });

        // Start session
        session.start();
        Log.d(TAG, "initSession: Session started successfully");
        // The loop starts only after the session is running, because its first pass calls
        // findHandle.
        startProgressLoop();
    }

    private void startProgressLoop() {
        progressRunnable = new Runnable() {
            @Override public void run() {
                // Iterates a snapshot copy of the set. Torrents that are not yet ready, not
                // confirmed, or already done are skipped.
                for (String id : new ArrayList<>(torrentIds)) {
                    // Only report progress for torrents whose user-selected files were applied.
                    if (!readyIds.contains(id) || !confirmedIds.contains(id)
                            || doneIds.contains(id)) continue;
                    TorrentHandle h = findHandle(id);
                    if (h == null) continue;
                    try {
                        TorrentStatus st = h.status();
                        // Any state other than FINISHED, SEEDING or DOWNLOADING produces no
                        // broadcast on this pass.
                        TorrentStatus.State state = st.state();

                        // Check if completed: the state can report finished before the selected
                        // files are fully downloaded, so only mark complete when the data is there.
                        if (state == TorrentStatus.State.FINISHED ||
                            state == TorrentStatus.State.SEEDING) {
                            long wanted = st.totalWanted();
                            long done = st.totalWantedDone();
                            if (wanted > 0 && done >= wanted) {
                                markDone(id);
                            } else {
                                Log.w(TAG, "Torrent state is " + state + " but selected data is incomplete for "
                                        + id + " (wanted=" + wanted + ", done=" + done + ")");
                            }
                        } else if (state == TorrentStatus.State.DOWNLOADING) {
                            // Send progress update only for the selected files
                            Intent bi = new Intent(BROADCAST_PROGRESS);
                            bi.putExtra(EXTRA_TORRENT_ID, id);
                            // progress() is a fraction, so 0.425 becomes 42.5.
                            bi.putExtra("percent", (double) (st.progress() * 100));
                            bi.putExtra("speed", (long) st.downloadRate());
                            bi.putExtra("peers", st.numPeers());
                            // Downloaded counts only the bytes the user actually wanted
                            bi.putExtra("downloaded", st.totalWantedDone());
                            // Total size to download (user-selected only)
                            bi.putExtra("totalSize", st.totalWanted());
                            LocalBroadcastManager.getInstance(TorrentService.this).sendBroadcast(bi);
                        }
                    } catch (Exception e) {
                        // Errors are caught per torrent, so one failing handle does not stop the
                        // others or the rescheduling below.
                        Log.e(TAG, "Progress loop error for " + id, e);
                    }
                }
                // The next pass is scheduled one second after this pass ends, so the interval
                // drifts by however long the pass took.
                worker.postDelayed(this, 1000);
            }
        };
        worker.post(progressRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so there is no command to
        // run.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: action=" + action);
        // Maps a null action to "" because a switch on a null String throws. Unrecognized actions
        // fall through to START_STICKY.
        switch (action != null ? action : "") {
            case ACTION_ADD -> {
                String magnet = intent.getStringExtra(EXTRA_MAGNET);
                if (magnet == null) return START_STICKY;
                Log.d(TAG, "ACTION_ADD: Requesting metadata for magnet=" + magnet);
                File downloadRoot = DownloadManager.INSTANCE.downloadRoot(this);
                // Parse the magnet and add it asynchronously; METADATA_RECEIVED fires once the
                // file list is known, so we can pause and show the file picker.
                try {
                    AddTorrentParams params =
                            AddTorrentParams.parseMagnetUri(magnet);
                    params.setSavePath(downloadRoot.getAbsolutePath());
                    Log.d(TAG, "ACTION_ADD: Parsed magnet successfully, calling async_add_torrent...");
                    // Returns at once. Success or failure arrives later as an ADD_TORRENT alert,
                    // and a parse failure above only logs.
                    session.swig().async_add_torrent(params.swig());
                } catch (Exception e) {
                    Log.e(TAG, "ACTION_ADD: Failed to parse magnet URI", e);
                }
            }
            // Resume, pause and remove run on the worker thread. A missing id or an unknown hash
            // does nothing.
            case ACTION_RESUME -> worker.post(() -> {
                String h = intent.getStringExtra(EXTRA_TORRENT_ID);
                if (h != null) {
                    Log.d(TAG, "ACTION_RESUME: torrentId=" + h);
                    TorrentHandle handle = findHandle(h);
                    if (handle != null) handle.resume();
                }
            });
            case ACTION_PAUSE -> worker.post(() -> {
                String h = intent.getStringExtra(EXTRA_TORRENT_ID);
                if (h != null) {
                    Log.d(TAG, "ACTION_PAUSE: torrentId=" + h);
                    TorrentHandle handle = findHandle(h);
                    if (handle != null) handle.pause();
                }
            });
            case ACTION_REMOVE -> worker.post(() -> {
                String h = intent.getStringExtra(EXTRA_TORRENT_ID);
                if (h != null) {
                    Log.d(TAG, "ACTION_REMOVE: torrentId=" + h);
                    // Clearing all four sets stops progress and completion reports, and lets the
                    // same hash be added and confirmed afresh later.
                    readyIds.remove(h);
                    confirmedIds.remove(h);
                    torrentIds.remove(h);
                    doneIds.remove(h);
                    TorrentHandle handle = findHandle(h);
                    if (handle != null) session.remove(handle);
                }
            });
            case ACTION_CONFIRM -> worker.post(() -> {
                String h = intent.getStringExtra(EXTRA_TORRENT_ID);
                int[] indices = intent.getIntArrayExtra(EXTRA_INDICES);
                // Missing extras leave the torrent paused and unconfirmed.
                if (h == null || indices == null) return;
                Log.d(TAG, "ACTION_CONFIRM: torrentId=" + h);
                TorrentHandle handle = findHandle(h);
                if (handle == null) return;

                // Set all files to IGNORE priority by default
                TorrentInfo ti = handle.torrentFile();
                if (ti == null) return;
                int n = ti.files().numFiles();
                // Sized to the full file list, so files left out of the selection stay IGNORE and
                // are not downloaded.
                Priority[] priorities = new Priority[n];
                for (int i = 0; i < n; i++) {
                    priorities[i] = Priority.IGNORE;
                }
                // Ignore out-of-range/stale indices so configuration never crashes and the
                // torrent is never resumed with zero selected files.
                int applied = 0;
                // With n=5 and indices {1,1,7}: file 1 is set to DEFAULT, applied becomes 2
                // because duplicates are counted, and 7 is skipped with a warning.
                for (int idx : indices) {
                    if (idx < 0 || idx >= n) {
                        Log.w(TAG, "ACTION_CONFIRM: ignoring out-of-range file index " + idx
                                + " (file count=" + n + ")");
                        continue;
                    }
                    priorities[idx] = Priority.DEFAULT;
                    applied++;
                }
                // Returning here keeps the torrent paused and unconfirmed, so no zero-file
                // download ever starts.
                if (applied == 0) {
                    Log.e(TAG, "ACTION_CONFIRM: no valid files selected for " + h);
                    return;
                }

                // Apply the selection with prioritizeFiles(Priority[]).
                handle.prioritizeFiles(priorities);

                // The new selection is applied; allow completion + progress reporting now.
                doneIds.remove(h);
                // Removing the hash from doneIds just before this lets a later re-confirmation
                // with a new selection report DONE again.
                confirmedIds.add(h);

                // Resume the torrent
                Log.d(TAG, "ACTION_CONFIRM: applied priorities to " + applied
                        + " selected files; resuming " + h);
                // Resuming only after priorities are applied means data is fetched only for the
                // selected files.
                handle.resume();
            });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: Stopping service");
        // Pending work is cleared before quitSafely so no posted command or loop pass runs after
        // the session stops.
        if (progressRunnable != null) worker.removeCallbacks(progressRunnable);
        worker.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        // Stopped after the worker has quit, so queued tasks that would call findHandle are
        // already gone.
        session.stop();
        super.onDestroy();
    }

    /**
     * Binding is not supported. The service is driven only through started intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private void createNotificationChannel() {
        // Channels exist only on API 26+. On older versions NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        // Marked ongoing so the user cannot swipe it away while the service is in the foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ValroNia")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_home)
                .setOngoing(true)
                .build();
    }
}
