/*
 * Gives the content type of items[index]; index must lie within items.
 */
package com.valronia.downloads

class VvCardContentType(
    private val contentType: (VvCardUi) -> Any?,
    private val items: List<VvCardUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
