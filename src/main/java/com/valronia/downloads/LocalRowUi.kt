/*
 * Immutable row state; unlike HistoryCardUi, thumbPath here is non-nullable.
 */
package com.valronia.downloads

data class LocalRowUi(
    val key: String,
    val title: String,
    val meta: String,
    val uriString: String,
    val thumbPath: String,
    val thumbSize: Long,
)
