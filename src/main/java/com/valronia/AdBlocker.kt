/*
 * Decides whether a URL points at a listed advertising host and supplies an empty response to
 * serve in its place. isAd pulls out the host and hands it to isAdHost, which tests the name and
 * then each parent domain in turn.
 */
package com.valronia

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

object AdBlocker {

    private val AD_HOSTS = setOf(
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "adnxs.com",
        "advertising.com",
        "ads.yahoo.com",
        "amazon-adsystem.com",
        "moatads.com",
        "outbrain.com",
        "taboola.com",
        "pubmatic.com",
        "rubiconproject.com",
        "openx.net",
        "criteo.com",
        "scorecardresearch.com",
        "quantserve.com",
        "adroll.com",
        "bidswitch.net",
        "sharethrough.com",
        "smartadserver.com",
        "media.net",
        "revcontent.com",
        "trafficjunky.net",
        "exoclick.com",
        "juicyads.com",
        "traffichunt.com",
        "popcash.net",
        "popads.net",
        "adskeeper.co.uk",
        "propellerads.com",
    )

    fun isAd(url: String): Boolean {
        return try {
            // A URL without a host, or one whose parsing throws, counts as not an ad.
            val host = Uri.parse(url).host ?: return false
            isAdHost(host)
        } catch (_: Exception) {
            false
        }
    }

    private fun isAdHost(host: String): Boolean {
        if (host.isEmpty()) return false
        if (AD_HOSTS.contains(host)) return true
        // Check parent domain: ad.example.com matches example.com block
        val dot = host.indexOf('.')
        // Drops the leftmost label and recurses, so x.ads.yahoo.com tries ads.yahoo.com and
        // matches; a host with no dot stops the recursion.
        if (dot >= 0 && isAdHost(host.substring(dot + 1))) return true
        return false
    }

    fun emptyResponse(): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            ByteArrayInputStream("".toByteArray())
        )
    }
}
