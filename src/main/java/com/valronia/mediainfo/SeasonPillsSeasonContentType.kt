/*
 * Turns a per-season content-type function into a lookup by index.
 */
package com.valronia.mediainfo

private class SeasonPillsSeasonContentType(
    private val contentType: (SeasonUi) -> Any?,
    private val items: List<SeasonUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
