/*
 * Small shared Compose pieces drawn in the theme palette: a selectable pill, a poster card that
 * loads its image through GlideImage, and a pulsing placeholder. Each takes its click handler or
 * modifier from the caller. The only state any of them keeps is the shimmer's own animation.
 */
package com.valronia.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valronia.home.GlideImage
import com.valronia.ui.theme.BgElevated
import com.valronia.ui.theme.bg
import com.valronia.ui.theme.glassStroke
import com.valronia.ui.theme.glassSurfaceSoft
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

/** A rounded choice; the selected one is gold. */
@Composable
fun Pill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clip comes before the background and the border, so both follow the fully rounded
    // corners. The padding comes after clickable, so the padded area around the text also takes
    // taps.
    Text(
        text,
        color = if (selected) bg else textPrimary,
        fontSize = 13.sp,
        modifier = modifier.clip(RoundedCornerShape(50)).background(if (selected) gold else glassSurfaceSoft)
            .border(1.dp, if (selected) gold else glassStroke, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** A poster with its title, and rating and year below. */
@Composable
fun PosterCard(title: String, posterUrl: String?, rating: String, year: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        // A null posterUrl becomes an empty string, so GlideImage always gets a String. The 2:3
        // aspect ratio gives every card the same image height for a given width.
        GlideImage(posterUrl.orEmpty(), Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)))
        // A title is cut to one line with an ellipsis, so cards side by side keep their rating
        // lines level.
        Text(title, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text("★ $rating · $year", color = textMuted, fontSize = 11.sp)
    }
}

/** A placeholder that pulses while its content loads. */
@Composable
fun ShimmerBox(modifier: Modifier) {
    // Alpha runs from 0.4 to 1 over 900 ms and then back again, for as long as the box stays
    // composed.
    val alpha by rememberInfiniteTransition(label = "shimmer")
        .animateFloat(0.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha")
    // The animated value replaces only BgElevated's alpha, so the colour stays fixed while its
    // opacity pulses.
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(BgElevated.copy(alpha = alpha)))
}

