package com.valronia.home

/** One row in Home's "Watching" rail — either a local download or a saved resume. */
data class WatchingItemUi(
    val key: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val thumbPath: String?,
    val thumbSize: Long,
    val target: WatchingTarget,
)
