/*
 * Gives the key of items[index]; index must lie within items.
 */
package com.valronia.downloads

class LocalRowItemKey(
    private val key: (LocalRowUi) -> Any,
    private val items: List<LocalRowUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
