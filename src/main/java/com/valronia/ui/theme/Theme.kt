/*
 * Holds the app's colour constants and wraps content in a Material3 dark scheme built from them.
 * Screens read these colours directly, and MaterialTheme also hands them to components through its
 * colour roles.
 */
package com.valronia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's palette, as res/values/colors.xml has it.
val gold = Color(0xFFF5C518)
val textPrimary = Color(0xFFF2F2F5)
val textMuted = Color(0xFF9A9AA5)
val glassSurfaceSoft = Color(0x12FFFFFF)
val glassStroke = Color(0x26FFFFFF)
val bgCard = Color(0xFF16161D)
val BgElevated = Color(0xFF1E1E27)
val bg = Color(0xFF0B0B0F)

/** Dark theme with the gold accent, used by every Compose screen. */
@Composable
fun ValroniaTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; every other role keeps darkColorScheme's default. Gold on bg
    // pairs primary with onPrimary.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = gold,
            onPrimary = bg,
            background = bg,
            onBackground = textPrimary,
            surface = bgCard,
            onSurface = textPrimary,
            onSurfaceVariant = textMuted,
        ),
        content = content,
    )
}
