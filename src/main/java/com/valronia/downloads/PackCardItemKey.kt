/*
 * Gives the key of items[index]; index must lie within items.
 */
package com.valronia.downloads

class PackCardItemKey(
    private val key: (PackCardUi) -> Any,
    private val items: List<PackCardUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
