/*
 * Immutable card state; data-class equality compares every field, including thumbnail path and
 * size.
 */
package com.valronia.downloads

data class HistoryCardUi(
    val key: String,
    val title: String,
    val duration: String,
    val uriString: String,
    val thumbPath: String?,
    val thumbSize: Long,
)
