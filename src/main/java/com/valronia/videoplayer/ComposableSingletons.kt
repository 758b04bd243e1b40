/*
 * Holds ready-made composable lambdas for the player's button labels, icons and slider thumb as
 * fields of one object. Each lambda is built once when the object is initialised, so every caller
 * passes the same instance instead of creating a new lambda on each composition.
 */
package com.valronia.videoplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these text lambdas
     * can be passed straight in as button content.
     */
    internal val nextVideoText: @Composable (RowScope.() -> Unit) = { Text("Next video", color = TextPrimary) }
    /**
     * No color is given here, so this label takes the content color of whatever hosts it, unlike
     * the other two labels, which force TextPrimary.
     */
    internal val retryText: @Composable (RowScope.() -> Unit) = {
        Text(
            "Retry",
            fontWeight = FontWeight.Bold
        )
    }
    internal val goBackText: @Composable (RowScope.() -> Unit) = { Text("Go back", color = TextPrimary) }
    /**
     * Plain () -> Unit lambdas fit icon slots such as an IconButton's content; the string is the
     * icon's accessibility description.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            "Back",
            tint = TextPrimary
        )
    }
    /**
     * Matches the type of a Material3 Slider's thumb slot but ignores the SliderState, so the
     * thumb stays a fixed 16 dp gold circle at any position; the opt-in is required because
     * SliderState is experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val sliderThumb: @Composable (SliderState) -> Unit = {
        Box(
            Modifier.size(16.dp).clip(CircleShape).background(Gold)
        )
    }
    internal val lockIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.LockOpen, "Lock", tint = TextPrimary) }
    /**
     * The skip icons are drawn at 34 dp, slightly larger than the 32 dp seek icons.
     */
    internal val previousIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "Previous",
            Modifier.size(34.dp),
            tint = TextPrimary
        )
    }
    internal val back10Icon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Replay10,
            "Back 10s",
            Modifier.size(32.dp),
            tint = TextPrimary
        )
    }
    internal val forward10Icon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Forward10,
            "Forward 10s",
            Modifier.size(32.dp),
            tint = TextPrimary
        )
    }
    internal val nextIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipNext,
            "Next",
            Modifier.size(34.dp),
            tint = TextPrimary
        )
    }
    /**
     * This is the only icon tinted with TextSecondary rather than TextPrimary.
     */
    internal val closeIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Close, "Close", tint = TextSecondary) }
}
