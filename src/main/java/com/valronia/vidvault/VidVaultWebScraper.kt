/*
 * Runs a hidden WebView on the main thread to fetch Server 1 pages whose content appears only
 * after their scripts run, and turns each callback-driven load into one suspending call. Both
 * functions follow the same path: build the URL through VidVault, create and configure a WebView,
 * register a JavaScript bridge, load the page, and then wait in a cancellable coroutine. The wait
 * ends when the bridge or a main-frame error callback resumes it, or when the shared timeout
 * expires. The WebView is held only in a local reference, which a cleanup helper stops, destroys
 * and clears, and every outcome, including cancellation, passes through that helper. scrape hands
 * the rendered HTML to VidVault.parsePage, while resolveDownloadUrl returns a link read from the
 * page body.
 */
package com.valronia.vidvault

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object VidVaultWebScraper {

    /**
     * Bounds the wait for a result in both functions; in scrape it includes the 1.5 s script delay
     * but not parsing, which runs after the timeout block.
     */
    private const val SCRAPE_TIMEOUT_MS = 15_000L

    /**
     * Loads the Server 1 page in a headless WebView, waits for its scripts to run,
     * and parses the rendered DOM.
     */
    suspend fun scrape(context: Context, type: String, id: String, season: Int?, episode: Int?): VidVaultPage {
        // WebView must be created and driven on the main thread, so the whole lookup, including
        // the later parsePage call, runs on Dispatchers.Main.
        return withContext(Dispatchers.Main) {
            val url = VidVault.pageUrl(type, id, season, episode)
            
            // withTimeoutOrNull yields null once 15 s pass. That cancels the inner coroutine,
            // which destroys the WebView through invokeOnCancellation, and the elvis below turns
            // the null into an IOException whose message reads 15s (15000 / 1000).
            val html = withTimeoutOrNull(SCRAPE_TIMEOUT_MS) {
                suspendCancellableCoroutine<String> { continuation ->
                    var webViewRef: WebView? = null
                    
                    // Can be called more than once: clearing webViewRef makes later calls do
                    // nothing, and runCatching swallows any error from stopping or destroying the
                    // view.
                    fun cleanup() {
                        runCatching {
                            webViewRef?.stopLoading()
                            webViewRef?.destroy()
                            webViewRef = null
                        }
                    }

                    // Covers timeout and caller cancellation, the paths where no bridge or client
                    // callback runs cleanup.
                    continuation.invokeOnCancellation {
                        cleanup()
                    }
                    
                    val bridge = object {
                        @JavascriptInterface
                        fun onHtml(html: String) {
                            // JavaScript interface methods are called on a WebView background
                            // thread, so the work is posted to the main looper before the WebView
                            // is touched.
                            Handler(Looper.getMainLooper()).post {
                                cleanup()
                                // Only the first outcome counts: a later onHtml or onError finds
                                // the continuation already resumed and does nothing, so it is
                                // never resumed twice.
                                if (continuation.isActive) {
                                    continuation.resume(html)
                                }
                            }
                        }
                        
                        @JavascriptInterface
                        fun onError(error: String) {
                            Handler(Looper.getMainLooper()).post {
                                cleanup()
                                if (continuation.isActive) {
                                    // Classification is by substring: "HTTP 503 from Server 1"
                                    // becomes Server1Down, while "HTTP 404 from Server 1" or "HTTP
                                    // 501 from Server 1" becomes NotOnServer, as does a network
                                    // error text unless it contains one of the four codes.
                                    val ex = if (error.contains("502") || error.contains("503") || error.contains("504") || error.contains("500")) {
                                        Server1Down("Server 1 returned HTTP error: $error")
                                    } else {
                                        NotOnServer("Server 1 scraper error: $error")
                                    }
                                    continuation.resumeWithException(ex)
                                }
                            }
                        }
                    }

                    try {
                        // The WebView is given the application context rather than the caller's
                        // context, so it does not keep that context alive.
                        val wv = WebView(context.applicationContext)
                        webViewRef = wv
                        wv.settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            // Both functions send this same desktop browser user agent string in
                            // place of the WebView default.
                            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                        }
                        
                        // The name AndroidBridge must match the object the injected scripts call;
                        // both scripts below rely on it.
                        wv.addJavascriptInterface(bridge, "AndroidBridge")
                        
                        wv.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                errorResponse: WebResourceResponse?
                            ) {
                                super.onReceivedHttpError(view, request, errorResponse)
                                // A missing response gives 0, which falls outside 400..599 and so
                                // is ignored.
                                val statusCode = errorResponse?.statusCode ?: 0
                                // If the MAIN FRAME returns 4xx / 5xx, we treat it as a top-level server error
                                if (request?.isForMainFrame == true && statusCode in 400..599) {
                                    // Calling through the bridge posts the failure, so cleanup
                                    // destroys the WebView only after this callback has returned.
                                    bridge.onError("HTTP $statusCode from Server 1")
                                }
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                super.onReceivedError(view, request, error)
                                // Only main-frame failures end the scrape; a failed subresource
                                // such as an image or script still lets onPageFinished deliver the
                                // HTML.
                                if (request?.isForMainFrame == true) {
                                    bridge.onError("Network error: ${error?.description}")
                                }
                            }

                            // onPageFinished may run more than once, for example across redirects.
                            // Each run schedules a capture, but only the first result is kept, and
                            // once cleanup destroys the view, pending captures do not deliver.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Extract full DOM after scripts execute
                                wv.evaluateJavascript(
                                    """
                                    (function() {
                                        try {
                                            setTimeout(function() {
                                                var html = document.documentElement ? document.documentElement.outerHTML : '';
                                                AndroidBridge.onHtml(html || '');
                                            }, 1500);
                                        } catch(e) {
                                            AndroidBridge.onError(e.message || 'JS evaluation failed');
                                        }
                                    })();
                                    """.trimIndent(),
                                    null
                                )
                            }
                        }
                        
                        // Loading starts only after the bridge and client are in place, so no
                        // callback from this load is missed.
                        wv.loadUrl(url)
                        
                    } catch (e: Exception) {
                        // If creating or setting up the WebView throws, the view is destroyed and
                        // the exception reaches the caller unchanged.
                        cleanup()
                        if (continuation.isActive) {
                            continuation.resumeWithException(e)
                        }
                    }
                }
            } ?: throw IOException("Server 1 WebView scraper timed out after ${SCRAPE_TIMEOUT_MS / 1000}s")
            
            // parsePage runs outside the timeout, still on the main thread, and receives the HTML
            // as the page held it after the delay.
            VidVault.parsePage(html, type)
        }
    }

    /**
     * Loads the Server 1 download link page in a WebView and returns the link from its body text:
     * the `url` field if the text is JSON, otherwise the raw text.
     */
    suspend fun resolveDownloadUrl(context: Context, type: String, internalId: String, season: Int?, episode: Int?, quality: String): String {
        // Uses the same main-thread, timeout and cleanup arrangement as scrape. It differs in
        // having a single onResult bridge method, reporting failures as plain IOException, and
        // reading the page with no delay.
        return withContext(Dispatchers.Main) {
            val url = VidVault.linkUrl(type, internalId, season, episode, quality)
            
            val link = withTimeoutOrNull(SCRAPE_TIMEOUT_MS) {
                suspendCancellableCoroutine<String> { continuation ->
                    var webViewRef: WebView? = null
                    
                    fun cleanup() {
                        runCatching {
                            webViewRef?.stopLoading()
                            webViewRef?.destroy()
                            webViewRef = null
                        }
                    }

                    continuation.invokeOnCancellation {
                        cleanup()
                    }
                    
                    val bridge = object {
                        @JavascriptInterface
                        fun onResult(jsonOrUrl: String) {
                            Handler(Looper.getMainLooper()).post {
                                cleanup()
                                if (continuation.isActive) {
                                    // If the text parses as a JSON object, its url field is used,
                                    // or an empty string when that field is absent; if parsing
                                    // throws, the raw text is returned. So {"url":"abc"} yields
                                    // abc, {"file":"abc"} yields an empty string that later fails
                                    // the blank check, and plain text passes through unchanged.
                                    val urlResult = runCatching { JSONObject(jsonOrUrl).optString("url", "") }.getOrElse { jsonOrUrl }
                                    continuation.resume(urlResult)
                                }
                            }
                        }
                    }

                    try {
                        val wv = WebView(context.applicationContext)
                        webViewRef = wv
                        wv.settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                        }
                        
                        wv.addJavascriptInterface(bridge, "AndroidBridge")
                        
                        wv.webViewClient = object : WebViewClient() {
                            // A failed load of the link page ends the lookup, so its error page's
                            // text is never taken for the link.
                            fun fail(message: String) {
                                // WebViewClient callbacks already run on the main thread, so fail
                                // cleans up directly instead of posting.
                                cleanup()
                                if (continuation.isActive) continuation.resumeWithException(IOException(message))
                            }

                            override fun onReceivedHttpError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                errorResponse: WebResourceResponse?
                            ) {
                                super.onReceivedHttpError(view, request, errorResponse)
                                // Any HTTP error on the main frame fails the lookup, with no
                                // status range check; a null response shows as "HTTP null" in the
                                // message.
                                if (request?.isForMainFrame == true) {
                                    fail("Server 1 returned HTTP ${errorResponse?.statusCode} for the download link")
                                }
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                super.onReceivedError(view, request, error)
                                if (request?.isForMainFrame == true) fail("Network error: ${error?.description}")
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Extract page body text
                                wv.evaluateJavascript(
                                    """
                                    (function() {
                                        try {
                                            var text = document.body ? document.body.innerText : '';
                                            AndroidBridge.onResult(text);
                                        } catch(e) {
                                            AndroidBridge.onResult('');
                                        }
                                    })();
                                    """.trimIndent(),
                                    null
                                )
                            }
                        }
                        
                        wv.loadUrl(url)
                        
                    } catch (e: Exception) {
                        cleanup()
                        if (continuation.isActive) {
                            continuation.resumeWithException(e)
                        }
                    }
                }
            } ?: throw IOException("Server 1 download link lookup timed out")
            
            // Blank covers empty script results and JSON without a url field, and whitespace-only
            // text is rejected too. A non-blank value is returned untrimmed.
            if (link.isBlank()) {
                throw IOException("Server 1 did not return a valid download link")
            }
            link
        }
    }
}
