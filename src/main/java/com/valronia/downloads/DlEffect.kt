/*
 * Sealed, so a when over these effects must handle every case, and each case carries only the data
 * its handler needs.
 */
package com.valronia.downloads

/** One-shot UI effects — navigation, toasts, dialogs. */
sealed interface DlEffect {
    data object PopBack : DlEffect
    data class Play(
        val uriString: String,
        val title: String,
        val queue: List<String> = emptyList(),
    ) : DlEffect

    data class OpenUrl(val url: String) : DlEffect
    data class Toast(val res: Int, val args: List<Any> = emptyList()) : DlEffect
    data class ConfirmDeleteDownload(val magnet: String, val title: String) : DlEffect
    /**
     * fileIndex is nullable, so this confirmation can be built without any file index.
     */
    data class ConfirmDeleteFile(val magnet: String, val fileIndex: Int?, val fileName: String) : DlEffect
}
