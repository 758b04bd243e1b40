/*
 * Maps a lazy-list index to the key of the section at that position.
 */
package com.valronia.home

class HomeContentItemKey(
    private val key: (SectionUi) -> Any?,
    private val items: List<SectionUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
