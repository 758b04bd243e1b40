package com.valronia

/** One episode of a season batch: its magnet, title and numbers. */
data class BatchItem(val magnet: String, val title: String, val season: Int?, val episode: Int?)
