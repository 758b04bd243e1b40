package com.valronia.mediainfo

/** Yields null for every season picker item. */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
object SeasonPickerSheetNullKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so no two picker items ever differ by this value.
     */
    override fun invoke(it: Any?): Any? = null
}
