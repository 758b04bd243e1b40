/*
 * Binds one watching item to the shared click callback as a no-argument action.
 */
package com.valronia.home

internal class WatchingItemClickAction(
    private val onClick: (WatchingItemUi) -> Unit,
    private val item: WatchingItemUi,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
