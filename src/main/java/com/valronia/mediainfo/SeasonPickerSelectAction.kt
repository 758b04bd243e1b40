/*
 * When invoked, sends a PickerSeasonSelected event carrying only the bound season's number.
 */
package com.valronia.mediainfo

class SeasonPickerSelectAction(
    private val onEvent: (MediaInfoEvent) -> Unit,
    private val season: SeasonUi,
) : () -> Unit {
    override fun invoke() {
        onEvent(MediaInfoEvent.PickerSeasonSelected(season.number))
    }
}
