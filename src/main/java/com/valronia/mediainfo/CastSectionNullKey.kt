package com.valronia.mediainfo

/** Yields null for every cast item. */
object CastSectionNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so no two cast items ever differ by this value.
     */
    override fun invoke(it: Any?): Any? = null
}
