/*
 * Maps a lazy-list index to the content type of the chip at that position.
 */
package com.valronia.home

class ChipRowItemContentType(
    private val contentType: (SectionChipUi) -> Any?,
    private val items: List<SectionChipUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
