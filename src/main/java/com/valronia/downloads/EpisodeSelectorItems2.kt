package com.valronia.downloads

/**
 * Returns the key of the entry at index; throws if index is outside items.
 */
class EpisodeSelectorItems2(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
