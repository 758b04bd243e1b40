/*
 * Immutable record of one stream: its number, language, HD flag, embed URL, source and viewer
 * count.
 */
package com.sydafen.sportmanager

data class Stream(
    val id: String,
    val streamNo: Int,
    val language: String,
    val hd: Boolean,
    val embedUrl: String,
    val source: String,
    val viewers: Int
)
