/*
 * Gives the content type of items[index]; index must lie within items.
 */
package com.valronia.downloads

class LocalRowContentType(
    private val contentType: (LocalRowUi) -> Any?,
    private val items: List<LocalRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
