/*
 * Draws one season pill in the season row, highlights it by state.selectedSeason and sends a
 * SeasonSelected event on tap, so whoever owns the state decides the new selection.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valronia.R
import com.valronia.ui.Pill

internal class SeasonPillsSeasonItem(
    private val items: List<SeasonUi>,
    private val state: MediaInfoUiState,
    private val onEvent: (MediaInfoEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        val label = season.label
        val labelOrFallback = if (label.isBlank()) stringResource(R.string.media_season_n, season.number) else label
        // This reads selectedSeason, not pickerSeason, so the row and the picker sheet highlight
        // from separate fields.
        val selected = season.number == state.selectedSeason
        Pill(text = labelOrFallback, selected = selected) {
            onEvent(MediaInfoEvent.SeasonSelected(season.number))
        }
    }
}
