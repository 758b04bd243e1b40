/*
 * Gives the key of items[index]; index must lie within items.
 */
package com.valronia.downloads

class VvCardItemKey(
    private val key: (VvCardUi) -> Any,
    private val items: List<VvCardUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
