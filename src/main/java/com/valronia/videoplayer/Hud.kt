/*
 * Immutable value pairing a Float level with a flag that marks whether the level is volume.
 */
package com.valronia.videoplayer

data class Hud(val isVolume: Boolean, val level: Float)
