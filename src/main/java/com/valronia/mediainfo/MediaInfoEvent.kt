/*
 * Closed set of inputs, so a `when` over them can be exhaustive: back, the main action, trailer,
 * season and episode choices, similar-item clicks, and a separate group for the picker sheet.
 */
package com.valronia.mediainfo

import com.valronia.home.MediaItemUi

sealed interface MediaInfoEvent {
    data object Back : MediaInfoEvent
    data object MainAction : MediaInfoEvent
    data object Trailer : MediaInfoEvent
    data class SeasonSelected(val number: Int) : MediaInfoEvent
    /**
     * Season and episode numbers are stored as given, with no range check.
     */
    data class EpisodePlay(val season: Int, val episode: Int) : MediaInfoEvent
    data class EpisodeDownload(val season: Int, val episode: Int) : MediaInfoEvent
    data class SeasonDownload(val season: Int) : MediaInfoEvent
    data class SimilarClicked(val item: MediaItemUi) : MediaInfoEvent

    // Picker sheet
    data object SheetStream : MediaInfoEvent
    data object SheetDownload : MediaInfoEvent
    data object SheetDismiss : MediaInfoEvent
    /**
     * These mirror the list events' shape but are distinct types, so picker choices can be handled
     * apart from them.
     */
    data class PickerSeasonSelected(val season: Int) : MediaInfoEvent
    data class PickerStream(val season: Int, val episode: Int) : MediaInfoEvent
    data class PickerDownloadSeason(val season: Int) : MediaInfoEvent
}
