package com.sydafen.embedplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Public entry point. Opens an http(s) URL inside {@link EmbedPlayerActivity}.
 */
public final class EmbedPlayer {

    private static final String TAG = "EmbedPlayer";

    private EmbedPlayer() { /* no instances */ }

    /**
     * Pre-load the ad-block host list off the UI thread so it is ready before
     * the player opens. Safe to call any number of times.
     */
    public static void warmUp(Context context) {
        // A no-op callback because only the load matters; a null context posts it without loading
        // anything.
        AdBlocker.get().whenReady(context, new Runnable() { @Override public void run() { } });
    }

    /**
     * Open {@code embedUrl} as the player's URL with ad-blocking on.
     *
     * @param title optional title
     */
    public static void open(Context context,
                            String embedUrl,
                            String title) {
        open(context, embedUrl, title, null, null);
    }

    /**
     * Open {@code embedUrl} as the player's URL with ad-blocking on.
     *
     * @param title  optional title
     * @param parent optional parent value, passed to the activity
     */
    public static void open(Context context,
                            String embedUrl,
                            String title,
                            String parent) {
        open(context, embedUrl, title, parent, null);
    }

    /**
     * Open {@code embedUrl} as the player's URL with ad-blocking on.
     *
     * @param embedUrl      any http/https embed URL
     * @param title         optional title
     * @param parent        optional parent value, passed to the activity
     * @param relayReferrer optional referrer, passed to the activity
     */
    public static void open(Context context,
                            String embedUrl,
                            String title,
                            String parent,
                            String relayReferrer) {
        open(context, embedUrl, title, parent, relayReferrer, true);
    }

    /**
     * Open {@code embedUrl} as the player's URL.
     *
     * @param embedUrl      any http/https embed URL; anything else is refused
     * @param title         optional title
     * @param parent        optional parent value, passed to the activity
     * @param relayReferrer optional referrer, passed to the activity
     * @param blockAds      whether the player should block ads
     */
    public static void open(Context context,
                            String embedUrl,
                            String title,
                            String parent,
                            String relayReferrer,
                            boolean blockAds) {
        // The scheme check runs before any intent is built, so file:, javascript: or intent: URLs
        // never reach the activity.
        if (!isHttp(embedUrl)) {
            Log.e(TAG, "Refusing to open non-http(s) url: " + embedUrl);
            return;
        }
        Intent i = new Intent(context, EmbedPlayerActivity.class);
        i.putExtra("embedplayer.url", embedUrl);
        // Nulls become empty strings, so the activity always reads non-null extras.
        i.putExtra("embedplayer.title", title != null ? title : "");
        i.putExtra("embedplayer.referrer", relayReferrer != null ? relayReferrer : "");
        i.putExtra("embedplayer.parent", parent != null ? parent : "");
        i.putExtra("embedplayer.blockAds", blockAds);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    static boolean isHttp(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        // The scheme is null for relative or scheme-less URLs, which are then refused; the match
        // ignores case.
        String s = u.getScheme();
        return "http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s);
    }
}
