/*
 * Holds one immutable snapshot of picker state: a header, a server-two hint flag, lists of
 * quality, batch, episode and season-all choices, and optional loading, error, empty and debug
 * text.
 */
package com.valronia.downloads

/**
 * Only header and showServerTwoHint must be given; every other field defaults to an empty list,
 * null or false.
 */
data class PickerUi(
    val header: String?,
    val showServerTwoHint: Boolean,
    val qualityOptions: List<TorrentOptionUi> = emptyList(),
    val batchQualities: List<BatchQualityUi> = emptyList(),
    val batchEpisodes: List<TorrentOptionUi> = emptyList(),
    val batchIntro: String? = null,
    val loadingTip: LoadingUi? = null,
    val errorMessage: String? = null,
    val emptyMessage: String? = null,
    val debugText: String? = null,
    val seasonAllButtons: List<SeasonAllUi> = emptyList(),
    val showSelectEpisodes: Boolean = false,
    val episodeRows: List<TorrentOptionUi> = emptyList(),
    val vvQualities: List<String> = emptyList(),
    val vvEpisodes: List<Int> = emptyList(),
)
