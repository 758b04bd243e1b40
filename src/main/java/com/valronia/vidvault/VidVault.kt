package com.valronia.vidvault

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Separate OkHttp clients with identical settings serve page/link requests and file transfers.
 */
object VidVault {
    const val BASE = "https://vidvault.to"
    const val REFERER = "$BASE/"
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Captures argument text only up to the first ')', so any argument containing ')' is cut
     * short.
     */
    private val PAGE_CALL = Regex("requestDownload\\s*\\(\\s*([^)]*)\\)")
    private val QUOTED = Regex("['\"]([^'\"]+)['\"]")
    private val QUALITY = Regex("^\\d{3,4}p$")
    private val NUMERIC = Regex("^\\d+$")

    internal val QUALITY_ORDER = listOf("2160p", "1440p", "1080p", "720p", "480p", "360p")

    // Client for the page and download-link requests.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Client handed out for transferring the resolved files.
    private val fileClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Every call returns the same fileClient instance.
     */
    fun transferClient(): OkHttpClient = fileClient

    fun pageUrl(type: String, id: String, season: Int?, episode: Int?): String =
        if (type == "tv") "$BASE/tv/$id/$season/$episode" else "$BASE/movie/$id"

    fun linkUrl(type: String, internalId: String, season: Int?, episode: Int?, quality: String): String =
        if (type == "tv") "$BASE/download-link/tv/$internalId/$season/$episode/$quality"
        else "$BASE/download-link/movie/$internalId/$quality"

    suspend fun scrape(type: String, id: String, season: Int?, episode: Int?, context: Context? = null): VidVaultPage {
        return try {
            withContext(Dispatchers.IO) {
                val html = get(pageUrl(type, id, season, episode))
                parsePage(html, type)
            }
        } catch (e: Exception) {
            // Verdicts from get() skip the WebView fallback: NotOnServer for 404/410, Server1Down
            // after three 5xx attempts.
            if (e is Server1Down) throw e
            if (e is NotOnServer) throw e
            
            if (context == null) {
                // Without a context, any other failure whose message mentions 502 or 503 is
                // reported as Server1Down.
                if (e.message?.contains("502") == true || e.message?.contains("503") == true) {
                    throw Server1Down("Server 1 returned HTTP 502")
                }
                throw e
            }
            
            Log.w("VidVault", "OkHttp scrape failed (${e.message}), falling back to Headless WebView scraper")
            try {
                VidVaultWebScraper.scrape(context, type, id, season, episode)
            } catch (webViewError: Throwable) {
                Log.e("VidVault", "WebView scraper fallback failed", webViewError)
                // The WebView's own verdicts win. Any other WebView failure is dropped and the
                // original OkHttp error is rethrown.
                if (webViewError is Server1Down) throw webViewError
                if (webViewError is NotOnServer) throw webViewError
                if (e.message?.contains("502") == true || e.message?.contains("503") == true) {
                    throw Server1Down("Server 1 returned HTTP 502")
                }
                throw e
            }
        }
    }

    fun parsePage(html: String, type: String): VidVaultPage {
        var internalId = ""
        val qualities = mutableSetOf<String>()

        for (m in PAGE_CALL.findAll(html)) {
            // For requestDownload('1080p', '12345') the quality is "1080p" and the id "12345".
            // Calls with fewer than two quoted arguments are skipped.
            val args = QUOTED.findAll(m.groupValues[1]).map { it.groupValues[1] }.toList()
            if (args.size < 2) continue
            val quality = args.firstOrNull { QUALITY.matches(it) } ?: continue
            // internal movie/episode id: the 2nd argument if numeric, otherwise
            // the first numeric argument; used for the download-link request
            val id = args.getOrNull(1)?.takeIf { NUMERIC.matches(it) }
                ?: args.firstOrNull { NUMERIC.matches(it) } ?: continue
            // The first usable call fixes internalId, and calls naming a different id add no
            // qualities. The set collapses repeated qualities.
            if (internalId.isEmpty()) internalId = id
            if (id == internalId) qualities.add(quality.lowercase())
        }

        // No call carrying both a quality and a numeric id means the title is absent, and this
        // fails before any download-link request.
        if (internalId.isEmpty()) {
            throw NotOnServer("This title is not on Server 1 yet")
        }
        // Known qualities sort by QUALITY_ORDER and unknown ones follow in insertion order, so
        // {"720p", "4320p", "1080p"} becomes ["1080p", "720p", "4320p"].
        return VidVaultPage(type = type, internalId = internalId, qualities = qualities.sortedBy {
            val idx = QUALITY_ORDER.indexOf(it)
            if (idx < 0) Int.MAX_VALUE else idx
        })
    }

    /**
     * Requests VidVault's `/download-link/` endpoint and returns the download
     * URL for the requested quality.
     *
     * If OkHttp fails and a context is given, falls back to the Headless WebView scraper.
     */
    suspend fun resolveDownloadUrl(
        type: String,
        internalId: String,
        season: Int?,
        episode: Int?,
        quality: String,
        context: Context? = null
    ): String {
        return try {
            withContext(Dispatchers.IO) {
                val text = get(linkUrl(type, internalId, season, episode, quality))
                // A non-JSON body and a missing or blank "url" both end as the IOException below.
                val url = runCatching { JSONObject(text).optString("url", "") }.getOrDefault("")
                if (url.isBlank()) {
                    throw IOException("Server 1 did not return a download link")
                }
                url
            }
        } catch (e: Exception) {
            // Unlike scrape, NotOnServer and Server1Down are not singled out here. With a context
            // every failure goes to the WebView, and a WebView failure rethrows the first error.
            if (context == null) throw e
            Log.w("VidVault", "OkHttp resolve URL failed (${e.message}), falling back to Headless WebView scraper")
            try {
                VidVaultWebScraper.resolveDownloadUrl(context, type, internalId, season, episode, quality)
            } catch (webViewError: Throwable) {
                throw e
            }
        }
    }

    // Transient-failure hardening. A GET to VidVault's own site can fail
    // transiently - 5xx, other failed statuses and network blips retry up to
    // 3 attempts with linear backoff (500ms * attempt). 404/410 means that
    // exact page/quality genuinely has no file on Server 1, so it's an
    // immediate, non-retried NotOnServer. A 5xx on the last attempt is a
    // Server1Down; anything else rethrows the last IOException.
    private fun get(url: String): String {
        var attempt = 0
        while (true) {
            attempt++
            val req = Request.Builder().url(url)
                .header("User-Agent", USER_AGENT)
                .header("Referer", REFERER)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Connection", "keep-alive")
                .build()
            try {
                client.newCall(req).execute().use { resp ->
                    val code = resp.code
                    // 404/410: that exact page/quality genuinely has no file on
                    // Server 1. Immediate, non-retried.
                    if (code == 404 || code == 410) {
                        throw NotOnServer("Server 1 has no file for this (HTTP $code)")
                    }

                    if (resp.isSuccessful) {
                        val body = resp.body?.string()
                        if (!body.isNullOrBlank()) return body
                        // empty 2xx: fails below and is retried
                    }

                    // Non-5xx statuses fail as a plain IOException, retried below
                    if (code !in 500..599) throw IOException("Server 1 returned HTTP $code")

                    val down = Server1Down("Server 1 returned HTTP $code")
                    // The third 5xx ends the loop as Server1Down. Earlier ones sleep 500 ms, then
                    // 1000 ms, so three failing attempts wait 1.5 s in total.
                    if (attempt >= 3) throw down
                    try {
                        // Blocks the calling thread, and scrape and resolveDownloadUrl run get()
                        // on Dispatchers.IO.
                        Thread.sleep(500L * attempt)
                    } catch (ie: InterruptedException) {
                        // The interrupt flag is restored before giving up, so callers can still
                        // see the interruption.
                        Thread.currentThread().interrupt()
                        throw down
                    }
                }
            } catch (e: NotOnServer) {
                // Caught before IOException so a 404/410 is rethrown at once and never retried,
                // even if NotOnServer is itself an IOException.
                throw e
            } catch (e: IOException) {
                // Network blip (connect/read failure) => retry up to 3
                if (attempt >= 3) throw e
                try {
                    Thread.sleep(500L * attempt)
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw e
                }
            }
        }
    }
}
