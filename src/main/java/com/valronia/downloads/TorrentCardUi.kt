/*
 * Holds the ready-to-render state of one torrent card as an immutable data class: title and status
 * text with a color role, a progress value, pause, cancel and play controls each paired with an
 * optional DlEvent, and a file section of selection and per-file progress rows.
 */
package com.valronia.downloads

/**
 * UI model for one torrent card.
 */
data class TorrentCardUi(
    val magnet: String,
    val title: String,
    val meta: String?,
    val showSpinner: Boolean,
    val status: String,
    val statusColor: StatusColor = StatusColor.PRIMARY,
    val showProgress: Boolean,
    val progress: Int,
    val stats: String?,
    val showButtons: Boolean,
    val pauseLabel: String?,
    val pauseEnabled: Boolean,
    val pauseAction: DlEvent?,
    val cancelLabel: String,
    val cancelAction: DlEvent?,
    val showPlay: Boolean,
    val playAction: DlEvent?,
    val showFileSection: Boolean,
    val fileSelectHeader: String,
    val selectAllLabel: String?,
    val selectAllAction: DlEvent?,
    val confirmLabel: String?,
    val confirmEnabled: Boolean,
    val confirmAction: DlEvent?,
    val fileSelectRows: List<FileSelectUi>,
    val fileProgressRows: List<FileProgressUi>,
) {
    /**
     * Status text takes one of these five abstract color roles, not a concrete color, and
     * `statusColor` falls back to PRIMARY when a caller omits it.
     */
    enum class StatusColor { PRIMARY, MUTED, ACCENT, DANGER, SUCCESS }
}
