package com.sydafen.embedplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Host blocklist loader and matcher. The bundled {@code assets/adblock/*.txt}
 * lists are parsed on a background thread into a sorted, de-duplicated
 * {@code long[]} of 64-bit host hashes (FNV-1a plus a murmur-style finaliser).
 *
 * <h3>Match algorithm</h3>
 * <p>For the host {@code connect.player.com} the candidates are
 * {@code hash("connect.player.com")} and {@code hash("player.com")}; the bare
 * TLD is never checked. Each candidate is binary-searched in the sorted hash
 * array and any hit blocks the host. Suffixes are hashed from an offset into
 * the host string, so no substrings are created.
 *
 * <h3>Format support</h3>
 * <ul>
 *   <li>Plain hosts:           {@code ads.example.com}</li>
 *   <li>Hosts-file:            {@code 0.0.0.0 ads.example.com}</li>
 *   <li>Comments:              {@code # foo} / {@code !foo}</li>
 *   <li>adblock-style:         {@code ||example.com^}</li>
 *   <li>Whitelist lines:       {@code @@||example.com^}
 *       (not honoured — see {@link #parseHost(String)})</li>
 * </ul>
 */
final class AdBlocker {

    private static final String TAG = "EmbedAdBlocker";
    private static final String ASSET_DIR = "adblock";

    /** Singleton — lists load once per process. */
    private static final AdBlocker INSTANCE = new AdBlocker();

    static AdBlocker get() { return INSTANCE; }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean loading;
    private volatile boolean ready;
    /** Sorted ascending, de-duplicated hashes of every blocked host. */
    private volatile long[] hashes = new long[0];

    private AdBlocker() {}

    /**
     * Ensures the lists are loaded (off-thread) and then posts {@code done}
     * once to the main thread. If already loaded, posts it right away.
     * Safe to call from any thread, any number of times.
     */
    void whenReady(Context ctx, Runnable done) {
        // With no context the lists are not loaded and `ready` stays false; the callback still
        // runs, and a later call with a context starts the load.
        if (ctx == null) {
            if (done != null) main.post(done);
            return;
        }
        // Only the application context is captured by the loader thread, so a caller's Activity is
        // not held while lists parse.
        if (ctx.getApplicationContext() != null) ctx = ctx.getApplicationContext();

        synchronized (this) {
            if (ready) {
                if (done != null) main.post(done);
                return;
            }
            // The callback is queued before checking `loading`, so a caller arriving mid-load
            // waits for the load already in flight instead of starting a second one.
            if (done != null) waiting.add(done);
            if (loading) return;
            loading = true;
        }

        final Context app = ctx;
        try {
            final Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    long t0 = System.currentTimeMillis();
                    long[] parsed;
                    try {
                        parsed = loadAll(app.getAssets());
                        Log.d(TAG, "loaded " + parsed.length + " hosts in "
                                + (System.currentTimeMillis() - t0) + " ms");
                    } catch (Throwable err) {
                        // A failed load still marks the blocker ready with an empty table, so
                        // every host passes and no reload is tried in this process.
                        Log.e(TAG, "failed to load ad list, playing UNPROTECTED", err);
                        parsed = new long[0];
                    }

                    final List<Runnable> toRun;
                    // `ready` is set under the same lock that drains `waiting`, so no callback can
                    // be queued after the drain and then be missed.
                    synchronized (AdBlocker.this) {
                        hashes = parsed;
                        ready = true;
                        loading = false;
                        toRun = new ArrayList<>(waiting);
                        waiting.clear();
                    }
                    for (Runnable r : toRun) {
                        if (r == null) continue;
                        try { main.post(r); } catch (Throwable ignored) { }
                    }
                }
            }, "embed-adblock-loader");
            t.start();
        } catch (Throwable err) {
            // The loader thread failed to start. Don't strand every queued
            // callback on a load that will never complete: fall back to
            // unprotected playback and run the waiting callbacks against
            // whatever `hashes` currently holds.
            Log.e(TAG, "Failed to start adblock loader thread", err);
            // Marked ready with whatever `hashes` held (empty unless loaded earlier), so later
            // calls post at once and never retry the load.
            synchronized (this) {
                ready = true;
                loading = false;
                List<Runnable> toRun = new ArrayList<>(waiting);
                waiting.clear();
                for (Runnable r : toRun) {
                    if (r == null) continue;
                    try { main.post(r); } catch (Throwable e) { /* best-effort */ }
                }
            }
        }
    }

    /**
     * Returns true if the host's full domain OR ANY parent suffix (above the
     * bare TLD) matches a blocked entry.
     */
    boolean isBlocked(String host) {
        final long[] table = this.hashes;
        // An empty table, from no lists or a failed load, blocks nothing.
        if (host == null || table.length == 0) return false;
        // Normalise once: lowercase + drop trailing dot.
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);

        // Walk the suffix ladder: full host → drop first label → drop ... etc.
        int off = 0;
        while (true) {
            // Suffix hashes match stored entries only because both sides use `hash` on lowercase
            // text without a trailing dot.
            long hh = hash(h, off);
            if (Arrays.binarySearch(table, hh) >= 0) return true;
            // Find next dot to slide off the leading label.
            int d = h.indexOf('.', off);
            // A single-label host such as "localhost" is checked once as a whole, then allowed.
            if (d < 0) return false;
            off = d + 1;
            // Stop before the bare TLD (single label like "com").
            if (h.indexOf('.', off) < 0) return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Loader
    // ─────────────────────────────────────────────────────────────────────

    private static long[] loadAll(AssetManager am) {
        final String[] files;
        try {
            files = am.list(ASSET_DIR);
            if (files == null || files.length == 0) return new long[0];
        } catch (Throwable t) {
            Log.e(TAG, "Error loading adblock lists", t);
            return new long[0];
        }
        // Pre-size for 64k entries; grows as needed.
        long[] buf = new long[1 << 16];
        int len = 0;
        try {
            for (String f : files) {
                // Only `.txt` assets count; others in the folder are ignored.
                if (f == null || !f.endsWith(".txt")) continue;
                try {
                    InputStream in = am.open(ASSET_DIR + "/" + f);
                    try {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8), 1 << 15);
                        String line;
                        while ((line = br.readLine()) != null) {
                            String host = parseHost(line);
                            if (host == null) continue;
                            if (len == buf.length) {
                                // The buffer starts at 65536, so doubling always exceeds len +
                                // 1024: 65536 grows to 131072.
                                int grown = Math.max(buf.length * 2, len + 1024);
                                try { buf = Arrays.copyOf(buf, grown); }
                                catch (OutOfMemoryError oom) { break; } // Keep what we have.
                            }
                            buf[len++] = hash(host, 0);
                        }
                    } finally {
                        try { in.close(); } catch (Throwable ignored) { }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to read adblock file: " + f, t);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error loading adblock lists", t);
            return new long[0];
        }
        if (len == 0) return new long[0];
        // Sorting is required by the binary search in isBlocked.
        Arrays.sort(buf, 0, len);
        // Dedupe in place.
        int dst = 0;
        for (int src = 0; src < len; src++) {
            // After sorting, duplicates are adjacent: [3,3,5,5,5,9] becomes [3,5,9] with dst = 3.
            if (dst == 0 || buf[src] != buf[dst - 1]) buf[dst++] = buf[src];
        }
        return Arrays.copyOf(buf, dst);
    }

    /**
     * Parses a single line from one of the bundled blocklists and returns the
     * lowercased host it blocks, or {@code null} if the line is not a blockable
     * entry (comment, blank, no dot, unexpected characters etc.).
     *
     * <p>Whitelist lines such as {@code @@||example.com^} are not honoured;
     * they fail the character check and are dropped.
     */
    static String parseHost(String line) {
        if (line == null) return null;
        String s = line.trim();
        if (s.isEmpty()) return null;
        char c0 = s.charAt(0);
        if (c0 == '#' || c0 == '!') return null;

        // Lines starting with ':' lose their leading colons before the whitespace split below.
        if (s.charAt(0) == ':') {
            // Skip runs of leading ':' characters.
            int skip = 0;
            while (skip < s.length() && s.charAt(skip) == ':') skip++;
            s = s.substring(skip);
        }
        // Strip leading IP + whitespace from hosts-file format.
        int sp = Math.max(s.lastIndexOf(' '), s.lastIndexOf('\t'));
        if (sp >= 0) s = s.substring(sp + 1);

        // Strip leading || then cut at the first / ^ $ | tail.
        while (s.startsWith("|")) s = s.substring(1);

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "||example.com^$third-party" ends up as "example.com".
            if (c == '/' || c == '^' || c == '$' || c == '|') {
                s = s.substring(0, i);
                break;
            }
        }

        s = s.toLowerCase(Locale.ROOT);
        // A name with no dot is never stored, so a bare label is never blocked.
        if (s.isEmpty() || s.indexOf('.') < 0) return null;
        // Sanity-check characters; bail on anything funky (regex remnants etc.)
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9')
                    && c != '.' && c != '-' && c != '_') return null;
        }
        return s;
    }

    /** FNV-1a (64-bit), starting from char offset {@code off}. */
    static long hash(String s, int off) {
        // Standard FNV-1a 64-bit offset basis and prime; changing either changes every hash, but
        // both load and lookup recompute them, so nothing persisted goes stale.
        long h = 0xCBF29CE484222325L;
        for (int i = off; i < s.length(); i++) {
            h ^= s.charAt(i);
            h *= 0x100000001B3L;
        }
        // Tiny murmur-style finaliser — improves avalanche on short keys.
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }
}
