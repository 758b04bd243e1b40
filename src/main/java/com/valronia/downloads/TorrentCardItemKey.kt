/*
 * Gives the key of items[index]; index must lie within items.
 */
package com.valronia.downloads

class TorrentCardItemKey(
    private val key: (TorrentCardUi) -> Any,
    private val items: List<TorrentCardUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
