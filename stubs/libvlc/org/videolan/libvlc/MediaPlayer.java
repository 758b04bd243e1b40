/*
 * Stand-in for libVLC's MediaPlayer (see LibVLC). It decodes nothing: it plays a clock. A file's
 * length is its size at BYTES_PER_SECOND; while playing, the time advances on the main looper and
 * the listener hears TimeChanged, then EndReached at the end. A missing file is EncounteredError.
 * Tracks: the audio track of the file and "Disable", and "Disable" for subtitles. attachViews and
 * detachViews record the video view, into which nothing is drawn.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    static final long BYTES_PER_SECOND = 8 * 1024;
    private static final long TICK_MS = 250;

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private long time;
    private long length;
    private boolean playing;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private VLCVideoLayout videoLayout;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            time = Math.min(length, time + TICK_MS);
            emit(Event.TimeChanged);
            if (time >= length) {
                playing = false;
                emit(Event.EndReached);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * The LibVLC argument is ignored in this stub, whereas libVLC builds its native player from
     * that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        time = 0;
        length = media.file.length() * 1000 / BYTES_PER_SECOND;
        audioTrack = media.file.isFile() ? 1 : -1;
        spuTrack = -1;
        emit(Event.LengthChanged);
    }

    public void play() {
        if (media == null || playing) return;
        if (!media.file.isFile()) {
            emit(Event.EncounteredError);
            return;
        }
        if (time >= length) time = 0;
        playing = true;
        emit(Event.Playing);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(tick);
        emit(Event.Paused);
    }

    public void stop() {
        if (media == null) return;
        playing = false;
        handler.removeCallbacks(tick);
        emit(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, Math.min(length, time));
        emit(Event.TimeChanged);
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        if (media == null || !media.file.isFile()) return null;
        return new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
    }

    public TrackDescription[] getSpuTracks() {
        return media == null ? null : new TrackDescription[] {new TrackDescription(-1, "Disable")};
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Any id is stored and true returned in this stub; libVLC returns false when the native call
     * fails to select the track.
     */
    public boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void release() {
        stop();
        listener = null;
    }

    private void emit(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }
}
