/*
 * Plain value holder for one caption track's file, label, language and type.
 */
package com.valronia

data class StreamCaption(
    val file: String,
    val label: String,
    val language: String,
    val type: String
)
