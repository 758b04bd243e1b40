package com.valronia.downloads

/**
 * Returns the content type of the entry at index; throws if index is outside items.
 */
class EpisodeSelectorItems3(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
