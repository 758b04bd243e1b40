/*
 * Turns a per-episode key function into a key lookup by list index.
 */
package com.valronia.mediainfo

private class SeasonPickerSheetEpisodeKey(
    private val key: (EpisodeUi) -> Any,
    private val items: List<EpisodeUi>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
