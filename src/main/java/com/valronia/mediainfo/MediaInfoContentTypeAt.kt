/*
 * Applies the content-type function to the item found at an index.
 */
package com.valronia.mediainfo

class MediaInfoContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
