package com.valronia.videoplayer

// Captures the outer contentType lambda, indexed into items.
class TrackListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This indexes the same way as the key lambda, so both see the same item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
