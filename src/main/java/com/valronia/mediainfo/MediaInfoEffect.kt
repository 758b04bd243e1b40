/*
 * Closed set of outgoing actions: play one episode of a title, open a download, detail entry or
 * URL, show a toast, or pop back.
 */
package com.valronia.mediainfo

import androidx.annotation.StringRes

sealed interface MediaInfoEffect {
    data class Play(
        val title: String,
        val season: Int,
        val episode: Int,
        val mediaType: String,
        val mediaId: Int,
    ) : MediaInfoEffect

    data class OpenDownload(val args: DownloadArgs) : MediaInfoEffect
    /**
     * The annotation lets lint check that only a string resource id is passed.
     */
    data class ShowToast(@StringRes val messageRes: Int) : MediaInfoEffect
    data class OpenDetail(val id: Int, val title: String, val type: String) : MediaInfoEffect
    data class OpenUrl(val url: String) : MediaInfoEffect
    data object PopBack : MediaInfoEffect
}
