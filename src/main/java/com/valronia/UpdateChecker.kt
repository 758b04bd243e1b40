package com.valronia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * Compares the installed app with the published updates.json.
 *
 * Failures are ignored silently: if there is no internet the app keeps
 * starting normally and tries again next time.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    private const val R2_BASE = "https://downloads.example"
    private const val UPDATES_URL = "$R2_BASE/updates.json"

    /**
     * Invokes [onResult] with the newest [UpdateInfo] (installed
     * versionCode below its most recent entry). Network error, already up to
     * date or no entries -> passes null. Runs the fetch on a background thread
     * and delivers [onResult] on the main thread.
     */
    fun check(context: Context, onResult: (UpdateInfo?) -> Unit) {
        checkDetailed(context) { result ->
            onResult((result as? UpdateResult.Available)?.info)
        }
    }

    /**
     * Same as [check], but distinguishes "up to date" from "request failed".
     * [onResult] receives an [UpdateResult] (always on the main thread).
     */
    fun checkDetailed(context: Context, onResult: (UpdateResult) -> Unit) {
        // Only the application context enters the background thread, so no Activity is retained
        // while the request runs.
        val app = context.applicationContext
        Thread {
            // Catching Throwable turns every failure, including non-200 responses, bad JSON and a
            // missing package, into Failed instead of crashing the thread.
            val result = try {
                fetchResult(app)
            } catch (t: Throwable) {
                Log.w(TAG, "Update check failed (ignored): ${t.message}")
                UpdateResult.Failed
            }
            // Posting to the main looper means callers can touch views directly.
            Handler(Looper.getMainLooper()).post {
                // An exception thrown by the callback is swallowed so it can't crash the main
                // thread.
                runCatching { onResult(result) }
            }
        }.start()
    }

    /** The installed versionName, or "?" if it can't be read. */
    fun installedVersionName(context: Context): String = runCatching {
        // versionName may be null, and it reads as "?" like any other failure.
        context.packageManager.getPackageInfo(context.packageName, 0)
            .versionName ?: "?"
    }.getOrDefault("?")

    private fun fetchResult(ctx: Context): UpdateResult {
        val installedCode = PackageInfoCompat
            .getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        val latest = fetchNewestEntry() // may throw; caught by the caller
        Log.d(TAG, "Installed=$installedCode, newest published=${latest?.versionCode}")
        // An equal versionCode counts as up to date. latest is null when no entry is usable.
        return if (latest != null && latest.versionCode > installedCode) {
            UpdateResult.Available(latest)
        } else {
            UpdateResult.UpToDate(latest)
        }
    }

    /** Reads updates.json and returns the usable entry with the highest versionCode (null if there are none). */
    private fun fetchNewestEntry(): UpdateInfo? {
        // Cache-buster: a timestamp query keeps intermediate caches from serving an older updates.json.
        val url = URL("$UPDATES_URL?t=${System.currentTimeMillis()}")
        val conn = url.openConnection() as HttpURLConnection
        val raw = try {
            // Each timeout is 8 s, so a dead server takes roughly 16 s before the request ends in
            // Failed.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            if (conn.responseCode != 200) throw IOException("Server answered ${conn.responseCode}")
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // The connection is released even when the status check or the read throws.
            conn.disconnect()
        }

        // A body that isn't a JSON array throws JSONException here, and the caller reports Failed.
        val arr = JSONArray(raw)
        var newest: UpdateInfo? = null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val code = o.optLong("versionCode", -1L)
            // Entries with a missing or negative versionCode are ignored.
            if (code < 0) continue
            val changesArr = o.optJSONArray("changes")
            val changes = mutableListOf<String>()
            if (changesArr != null) {
                for (j in 0 until changesArr.length()) changes.add(changesArr.optString(j))
            }
            val apkUrl = o.optString("apkUrl", "")
            // An entry without apkUrl is skipped even if it has the highest versionCode, because
            // it can't be opened.
            if (apkUrl.isEmpty()) continue
            val candidate = UpdateInfo(
                versionCode = code,
                versionName = o.optString("versionName", "?"),
                releaseDate = o.optString("releaseDate", ""),
                apkUrl = apkUrl,
                changes = changes
            )
            // The strict > keeps the first of equal codes. For example, with codes 5, 7 and 7, the
            // first 7 wins.
            if (newest == null || candidate.versionCode > newest.versionCode) newest = candidate
        }
        return newest
    }

    /** Opens the download link in the browser; shows the link in a toast if that fails. */
    fun openDownloadPage(context: Context, info: UpdateInfo) {
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure {
            Toast.makeText(context, "Couldn't open the browser. Visit: ${info.apkUrl}", Toast.LENGTH_LONG).show()
        }
    }
}
