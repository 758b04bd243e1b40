package com.valronia.downloads

/**
 * Key mapper of the quality list: maps an index to the key of the item at
 * that index.
 */
internal class QualityItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {

    /**
     * Result must differ per item, because Compose lazy lists reject duplicate keys.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
