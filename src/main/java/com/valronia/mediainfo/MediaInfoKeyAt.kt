/*
 * Maps an index to a key computed from that item.
 */
package com.valronia.mediainfo

class MediaInfoKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
