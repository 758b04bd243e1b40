/*
 * Tracks networks with internet through a ConnectivityManager callback. It slides a coloured
 * banner onto the top of the activity content when the last such network is lost, or when one
 * returns after an offline spell. Callback work is reposted to a main-looper handler, so the
 * network set, the flag and the banner change on the main thread. start must run first, so that
 * the banner exists before any callback shows it. stop unregisters the callback, clears the set
 * and removes the banner. Each banner schedules its own auto-hide runnable.
 */
package com.valronia

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

/**
 * Monitors network connectivity and shows a banner
 * when the device goes offline or comes back online.
 */
class NetworkMonitor(private val activity: FragmentActivity) {

    private val connectivityManager: ConnectivityManager by lazy {
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Starts true, so networks reported right after registering show no banner; only a change from
     * offline to online shows the "back online" banner.
     */
    private var isConnected = true
    /** Networks with internet that are up now; the device is offline only when none is left. */
    private val networks = HashSet<Network>()
    private var bannerView: TextView? = null
    private var hideBannerRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            handler.post {
                networks += network
                // Example: the set holds {A}, A is lost and the device goes offline, then B
                // arrives, so wasOffline is true and the banner shows.
                val wasOffline = !isConnected
                isConnected = true
                if (wasOffline) {
                    showBanner(
                        message = "Never mind, found it — this crazy bastard 🤣",
                        backgroundColor = "#1A2E1A",
                        textColor = "#4CAF50"
                    )
                    // Auto-hide "back online" banner after 3 seconds
                    hideBannerRunnable = Runnable { hideBanner() }
                    handler.postDelayed(hideBannerRunnable!!, 3000)
                }
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                networks -= network
                // With two networks up, such as Wi-Fi and cellular, losing one leaves the other in
                // the set, so no banner is shown.
                if (networks.isNotEmpty()) return@post
                isConnected = false
                // Cancels a pending hide so that an earlier runnable can't remove the new offline
                // banner early.
                hideBannerRunnable?.let { handler.removeCallbacks(it) }
                showBanner(
                    message = "Hmm… where did your internet go? 👀",
                    backgroundColor = "#2E1A0A",
                    textColor = "#F5C518"
                )
                // Auto-hide after 3.5 seconds
                hideBannerRunnable = Runnable { hideBanner() }
                handler.postDelayed(hideBannerRunnable!!, 3500)
            }
        }
    }

    fun start() {
        createBannerView()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The system also calls onAvailable for matching networks that are already up, which fills
        // the set at start without a banner.
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    fun stop() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}
        networks.clear()
        hideBannerRunnable?.let { handler.removeCallbacks(it) }
        bannerView?.let { (it.parent as? FrameLayout)?.removeView(it) }
        bannerView = null
    }

    // ── Banner creation ───────────────────────────────────────────────────────

    private fun createBannerView() {
        // The activity's content FrameLayout; the banner is added on top of the existing content.
        val root = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
        val banner = TextView(activity).apply {
            textSize = 13f
            setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
            setPadding(32, 28, 32, 28)
            // High elevation draws the banner above its sibling views.
            elevation = 99f
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
            }
        }
        bannerView = banner
        root.addView(banner)
    }

    // ── Show / hide ───────────────────────────────────────────────────────────

    private fun showBanner(
        message: String,
        backgroundColor: String,
        textColor: String
    ) {
        bannerView?.apply {
            text = message
            setBackgroundColor(Color.parseColor(backgroundColor))
            setTextColor(Color.parseColor(textColor))
            // The banner slides in only when it is hidden; if it is already visible, only its text
            // and colours change.
            if (visibility == View.GONE) {
                visibility = View.VISIBLE
                translationY = -height.toFloat()
                animate().translationY(0f).setDuration(300).start()
            }
        }
    }

    private fun hideBanner() {
        val banner = bannerView ?: return
        // Slides the banner up by its own height, then sets it to GONE so that the next showBanner
        // animates it in again.
        banner.animate()
            .translationY(-banner.height.toFloat())
            .setDuration(300)
            .withEndAction { banner.visibility = View.GONE }
            .start()
    }
}
