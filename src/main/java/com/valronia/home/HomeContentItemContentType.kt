/*
 * Maps a lazy-list index to the content type of the section at that position.
 */
package com.valronia.home

class HomeContentItemContentType(
    private val contentType: (SectionUi) -> Any?,
    private val items: List<SectionUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
