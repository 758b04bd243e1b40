/*
 * Immutable value whose generated equality includes id, so otherwise identical instances still
 * differ by id.
 */
package com.valronia.videoplayer

data class Flash(val forward: Boolean, val text: String, val id: Long)
