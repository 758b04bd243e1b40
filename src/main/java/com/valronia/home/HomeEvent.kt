/*
 * Lists each user action the home screen can report; because the interface is sealed, a when over
 * HomeEvent can be exhaustive, and the clicked chip or item travels as payload.
 */
package com.valronia.home

sealed interface HomeEvent {
    data class ChipClicked(val chip: SectionChipUi) : HomeEvent
    data object HeroPlayClicked : HomeEvent
    data object HeroInfoClicked : HomeEvent
    data object TelegramClicked : HomeEvent
    data object WhatsAppClicked : HomeEvent
    data object Retry : HomeEvent
    data object SettingsClicked : HomeEvent
    data class WatchingClicked(val item: WatchingItemUi) : HomeEvent
    data class ItemClicked(val item: MediaItemUi) : HomeEvent
    /**
     * Both fields are bare Ints, and nothing here checks their values.
     */
    data class SeeAllClicked(val labelRes: Int, val destinationId: Int) : HomeEvent
}
