/*
 * Draws one cast member as a narrow centred column: round photo, bold name and, when present, the
 * role. The list holds untyped items, so each call casts the indexed item.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valronia.home.GlideImage
import com.valronia.ui.theme.bgCard
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

class CastSectionItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item is not a CastUi; an out-of-range index throws too.
        val c = items[index] as CastUi
        // Fixed 76dp width keeps every cast card the same width, so long names ellipsize instead
        // of widening the card.
        Column(
            modifier = Modifier.width(76.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null photoUrl is passed as an empty string; the 64dp image is clipped to a circle,
            // with a bgCard placeholder background.
            GlideImage(
                url = c.photoUrl ?: "",
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape),
                placeholder = Modifier.background(bgCard),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                c.name,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
            // Blank or whitespace-only roles are skipped entirely, so such entries show only the
            // name under the photo.
            if (c.role.isNotBlank()) {
                Text(
                    c.role,
                    color = textMuted,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
