/*
 * Turns a per-episode content-type function into a lookup by list index.
 */
package com.valronia.mediainfo

private class SeasonPickerSheetEpisodeContentType(
    private val contentType: (EpisodeUi) -> Any?,
    private val items: List<EpisodeUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
