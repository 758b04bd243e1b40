/*
 * Gives the content type of items[index]; index must lie within items.
 */
package com.valronia.downloads

class PackCardContentType(
    private val contentType: (PackCardUi) -> Any?,
    private val items: List<PackCardUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
