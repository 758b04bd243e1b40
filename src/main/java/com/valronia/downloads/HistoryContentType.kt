package com.valronia.downloads

/** Content type mapper of the history list: maps an index to the content
 * type of the item at that index. */
internal class HistoryContentType(
    private val contentType: (HistoryCardUi) -> Any?,
    private val items: List<HistoryCardUi>,
) : (Int) -> Any? {

    /**
     * Items with equal content types can reuse each other's compositions while scrolling.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
