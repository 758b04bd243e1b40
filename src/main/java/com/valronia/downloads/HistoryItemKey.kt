package com.valronia.downloads

/**
 * Key mapper of the history list: maps an index to the key of the item at
 * that index.
 */
internal class HistoryItemKey(
    private val key: (HistoryCardUi) -> Any,
    private val items: List<HistoryCardUi>,
) : (Int) -> Any {

    /**
     * Result must differ per item, because Compose lazy lists reject duplicate keys.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
