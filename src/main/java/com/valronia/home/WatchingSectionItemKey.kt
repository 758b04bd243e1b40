/*
 * Maps a lazy-list index to the key of the watching item at that position.
 */
package com.valronia.home

class WatchingSectionItemKey(
    private val key: (WatchingItemUi) -> Any?,
    private val items: List<WatchingItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
