package com.valronia.videoplayer

// Captures the outer key lambda, indexed into items.
class TrackListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item, not its position. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
