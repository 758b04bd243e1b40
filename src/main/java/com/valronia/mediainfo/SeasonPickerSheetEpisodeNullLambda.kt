/*
 * Ignores its argument and returns null for any input.
 */
package com.valronia.mediainfo

private object SeasonPickerSheetEpisodeNullLambda : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
