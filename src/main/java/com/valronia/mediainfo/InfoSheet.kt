/*
 * Three sheet states: none, watch/download, or season picker.
 */
package com.valronia.mediainfo

enum class InfoSheet { NONE, WATCH_DOWNLOAD, SEASON_PICKER }
