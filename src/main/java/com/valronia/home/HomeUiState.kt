package com.valronia.home

/**
 * Starts in loading state with chips preset; isEmpty ignores watching, so Watching items alone
 * still count as empty.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val chips: List<SectionChipUi> = HomeChips,
    val hero: HeroUi? = null,
    val watching: List<WatchingItemUi> = emptyList(),
    val trending: List<MediaItemUi> = emptyList(),
    val tv: List<MediaItemUi> = emptyList(),
    val anime: List<MediaItemUi> = emptyList(),
    val kdrama: List<MediaItemUi> = emptyList(),
) {
    /** True when there is no hero and every media rail is empty. */
    val isEmpty: Boolean
        get() = hero == null && trending.isEmpty() &&
            tv.isEmpty() && anime.isEmpty() && kdrama.isEmpty()
}
