/*
 * Holds one immutable snapshot of what the downloads screen shows: tab and title choices,
 * visibility flags, card and row lists for history, local videos, active jobs and downloaded
 * packs, plus the selected server and picker.
 */
package com.valronia.downloads

import com.valronia.DownloadServers

/**
 * Every field has a default, so DownloadUiState() is the starting state: DOWNLOADS tab, showKicker
 * as the only true flag, empty lists, zero history count and server ONE. Because it is a data
 * class, updates come through copy(), which carries unchanged fields over.
 */
data class DownloadUiState(
    val isStandalone: Boolean = false,
    val pageTitle: String = "",
    val activeTab: DlTab = DlTab.DOWNLOADS,
    val isTitleMode: Boolean = false,
    val showProgressMode: Boolean = false,
    val showTabs: Boolean = false,
    val storageLine: String? = null,
    val showHelpCard: Boolean = false,
    val showMigration: Boolean = false,
    val showBack: Boolean = false,
    val showKicker: Boolean = true,
    val history: List<HistoryCardUi> = emptyList(),
    val historyExpanded: Boolean = false,
    val historyAllCount: Int = 0,
    val localVideos: List<LocalRowUi> = emptyList(),
    val localLoading: Boolean = false,
    val localEmpty: String? = null,
    val activeTorrents: List<TorrentCardUi> = emptyList(),
    val activeVvJobs: List<VvCardUi> = emptyList(),
    val downloadedHeader: String? = null,
    val downloadedPacks: List<PackCardUi> = emptyList(),
    val emptyMessage: String? = null,
    val showServerSection: Boolean = false,
    val selectedServer: DownloadServers.Server = DownloadServers.Server.ONE,
    val picker: PickerUi = PickerUi(null, false),
)
