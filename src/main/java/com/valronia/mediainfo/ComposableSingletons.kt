/*
 * Keeps composable lambdas as fields of one object, so each lambda is created once and the same
 * instance is passed wherever a slot is filled. The label lambdas fit RowScope content slots, and
 * the shimmer lambda fits a lazy list item builder. None of them holds state; they read only
 * string resources and the current theme.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valronia.R
import com.valronia.ui.ShimmerBox

/**
 * Stateless composable lambdas shared by the media info screen: button labels and the loading placeholder item.
 */
internal object ComposableSingletons {
/**
 * Ignores its Int index, so every position draws the same 64 dp shimmer box, which fits an
 * items(count) builder for placeholder rows.
 */
val shimmerItem: @Composable LazyItemScope.(Int) -> Unit = {
        ShimmerBox(Modifier.size(64.dp))
    }
/**
 * Uses labelLarge with the style's own weight, as do trailerLabel, sheetStreamLabel and
 * streamSelectedLabel.
 */
val watchDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_watch_download),
            style = MaterialTheme.typography.labelLarge
        )
    }
val trailerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_trailer),
            style = MaterialTheme.typography.labelLarge
        )
    }
/**
 * Uses labelSmall with bold set on top of it, which overrides the style's weight.
 */
val seasonDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_season_download),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
    }
/**
 * Same labelSmall-plus-bold styling as seasonDownloadLabel.
 */
val streamLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_stream),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
    }
val sheetStreamLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_sheet_stream),
            style = MaterialTheme.typography.labelLarge
        )
    }
val streamSelectedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.media_stream_selected),
            style = MaterialTheme.typography.labelLarge
        )
    }
}
