/*
 * Binds one chip to the shared click callback as a no-argument action.
 */
package com.valronia.home

internal class ChipClickAction(
    private val onClick: (SectionChipUi) -> Unit,
    private val chip: SectionChipUi,
) : () -> Unit {
    override fun invoke() {
        onClick(chip)
    }
}
