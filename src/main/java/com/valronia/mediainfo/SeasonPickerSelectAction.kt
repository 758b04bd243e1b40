package com.valronia.mediainfo

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class SeasonPickerSelectAction(
    private val onEvent: Function1<MediaInfoEvent, Unit>,
    private val season: SeasonUi,
) : Function0<Unit> {
    override fun invoke() {
        // Sends only the season number, not the whole SeasonUi.
        onEvent(MediaInfoEvent.PickerSeasonSelected(season.number))
    }
}
