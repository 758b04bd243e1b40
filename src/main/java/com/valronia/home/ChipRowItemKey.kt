/*
 * Maps a lazy-list index to the key of the chip at that position.
 */
package com.valronia.home

class ChipRowItemKey(
    private val key: (SectionChipUi) -> Any?,
    private val items: List<SectionChipUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
