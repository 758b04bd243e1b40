package com.valronia.mediainfo

/** Yields null for every cast item. */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
object CastSectionNullKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so no two cast items ever differ by this value.
     */
    override fun invoke(it: Any?): Any? = null
}
