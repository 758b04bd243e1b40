package com.valronia.mediainfo

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class CastSectionKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and applies key; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
