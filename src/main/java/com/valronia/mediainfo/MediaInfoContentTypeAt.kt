package com.valronia.mediainfo

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class MediaInfoContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Applies contentType to the item at index; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
