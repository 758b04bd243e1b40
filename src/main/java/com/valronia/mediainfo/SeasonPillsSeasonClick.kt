/*
 * A click handler that sends a season-selected event carrying the captured season's number.
 */
package com.valronia.mediainfo

private class SeasonPillsSeasonClick(
    private val onEvent: (MediaInfoEvent) -> Unit,
    private val season: SeasonUi,
) : () -> Unit {
    override fun invoke() = onEvent(MediaInfoEvent.SeasonSelected(season.number))
}
