/*
 * Reports a see-all click as HomeEvent.SeeAllClicked, carrying the section's title resource and
 * destination id.
 */
package com.valronia.home

internal class SeeAllClickAction(
    private val onEvent: (HomeEvent) -> Unit,
    private val section: SectionUi,
) : () -> Unit {
    override fun invoke() {
        onEvent(HomeEvent.SeeAllClicked(section.titleRes, section.destinationId))
    }
}
