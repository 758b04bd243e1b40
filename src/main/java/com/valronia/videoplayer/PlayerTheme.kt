package com.valronia.videoplayer

import androidx.compose.ui.graphics.Color

// Core brand gold.
val Gold = Color(0xFFE5B800)

// Glass tints – the player UI's definition of "glass".
val GlassFill = Color(0x66000000)

// readable on video
val GlassRow = Color(0x1AFFFFFF)
val GlassBorder = Color(0x33FFFFFF) // hairline edge
/**
 * The ARGB alpha of 0xF2 keeps the panel nearly opaque. GlassBorder's 0x33 is about 20%.
 */
val PanelBg = Color(0xF2101010) // popup panel body
val TextPrimary = Color.White
val TextSecondary = Color(0xFFAAAAAA)
val Danger = Color(0xFFE53935)
