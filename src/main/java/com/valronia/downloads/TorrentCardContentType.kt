/*
 * Gives the content type of items[index]; index must lie within items.
 */
package com.valronia.downloads

class TorrentCardContentType(
    private val contentType: (TorrentCardUi) -> Any?,
    private val items: List<TorrentCardUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
