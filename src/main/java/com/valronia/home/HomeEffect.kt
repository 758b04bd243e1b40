/*
 * Lists each one-off action the Home screen can request: navigation, detail pages, URLs,
 * downloads, settings and resuming playback.
 */
package com.valronia.home

/**
 * Side effects emitted by the Home screen.
 */
sealed interface HomeEffect {
    data class Navigate(val id: Int, val labelRes: Int?) : HomeEffect
    data class OpenDetail(val id: Int, val title: String, val type: String) : HomeEffect
    data class OpenUrl(val url: String) : HomeEffect
    data class OpenDownloads(val title: String) : HomeEffect
    /**
     * A singleton object, because this effect carries no data.
     */
    data object OpenDownloadSettings : HomeEffect
    data class ResumePlayback(val uriString: String, val title: String) : HomeEffect
}
