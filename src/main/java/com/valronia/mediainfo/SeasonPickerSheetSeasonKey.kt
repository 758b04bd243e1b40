/*
 * Turns a per-season key function into a key lookup by index.
 */
package com.valronia.mediainfo

private class SeasonPickerSheetSeasonKey(
    private val key: (SeasonUi) -> Any,
    private val items: List<SeasonUi>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
