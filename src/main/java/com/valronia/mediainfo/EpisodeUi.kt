/*
 * Holds one episode's display fields; runtime and still URL may be null.
 */
package com.valronia.mediainfo

data class EpisodeUi(
    val number: Int,
    val title: String,
    val runtimeMinutes: Int?,
    val stillUrl: String?,
)
