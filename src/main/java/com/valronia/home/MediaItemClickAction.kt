/*
 * Wraps a clicked media item in HomeEvent.ItemClicked and sends it to onEvent.
 */
package com.valronia.home

internal class MediaItemClickAction(
    private val onEvent: (HomeEvent) -> Unit,
) : (MediaItemUi) -> Unit {
    override fun invoke(item: MediaItemUi) {
        onEvent(HomeEvent.ItemClicked(item))
    }
}
