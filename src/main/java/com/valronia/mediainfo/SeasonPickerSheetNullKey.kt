package com.valronia.mediainfo

/** Yields null for every season picker item. */
object SeasonPickerSheetNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so no two picker items ever differ by this value.
     */
    override fun invoke(it: Any?): Any? = null
}
