/*
 * Holds the display state of one download card, with flags for spinner, progress and buttons, and
 * each button label paired with an optional DlEvent.
 */
package com.valronia.downloads

/**
 * As a data class, two cards with equal fields compare equal and copy() can change single fields.
 */
data class VvCardUi(
  val id: String,
  val title: String,
  val meta: String,
  val status: String,
  val statusColor: TorrentCardUi.StatusColor,
  val showSpinner: Boolean,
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
  val playLabel: String?,
  val playAction: DlEvent?
)
