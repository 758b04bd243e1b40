/*
 * Maps a lazy-list index to the content type of the watching item at that position.
 */
package com.valronia.home

class WatchingSectionItemContentType(
    private val contentType: (WatchingItemUi) -> Any?,
    private val items: List<WatchingItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
