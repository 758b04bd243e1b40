/*
 * Holds the display fields for one cast entry; photoUrl may be null.
 */
package com.valronia.mediainfo

data class CastUi(
    val id: Int,
    val name: String,
    val role: String,
    val photoUrl: String?,
)
