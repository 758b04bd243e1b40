package com.valronia.downloads

/** Content type mapper of the quality list: maps an index to the content
 * type of the item at that index. */
internal class QualityContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {

    /**
     * Items with equal content types can reuse each other's compositions while scrolling.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
