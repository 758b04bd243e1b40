package com.valronia.downloads

import com.valronia.DownloadServers

/** All user interactions the downloads screen can produce. */
sealed interface DlEvent {
    data class TabSelected(val tab: DlTab) : DlEvent
    data class TorrentOptionClick(val magnet: String) : DlEvent
    /**
     * queue defaults to empty, so a single-item play can omit it; equality still compares the
     * whole list.
     */
    data class EpisodePlay(val path: String, val title: String, val queue: List<String> = emptyList()) : DlEvent
    data class PackPlay(val path: String, val title: String, val queue: List<String> = emptyList()) : DlEvent
    /**
     * Data objects carry no payload and each is a single instance, so every tap posts an equal
     * event.
     */
    data object OpenEpisodeSelector : DlEvent
    data class PackClick(val title: String) : DlEvent
    data class BatchQualityClick(val quality: String) : DlEvent
    /**
     * season is nullable, so an episode can be posted without a season number; episode itself is
     * always present.
     */
    data class BatchEpisodeClick(
        val season: Int?,
        val episode: Int,
        val magnet: String,
        val title: String,
    ) : DlEvent

    /**
     * Carries only the quality; no show or episode is attached.
     */
    data class VvQualityClick(val quality: String) : DlEvent

    /** User tapped a quality in the season-pack sheet. */
    data class VvSeasonQualityClick(val quality: String) : DlEvent

    /** Episode select. Carries the [qualities] available for that episode. */
    data class VvEpisodeClick(
        val episode: Int,
        val showTitle: String,
        val qualities: List<String>,
    ) : DlEvent

    /** Queue one episode of [showTitle] in the given [quality]. */
    data class VvQueueEpisode(
        val episode: Int,
        val showTitle: String,
        val quality: String,
    ) : DlEvent

    /** Retry the quality picker. */
    data object RetryVvPicker : DlEvent

    /** The confirmed multi-episode batch: the selected episode numbers and their quality. */
    data class VvSelectEpisodesClick(
        val episodes: List<Int>,
        val quality: String,
    ) : DlEvent

    /** Cancel one queued episode job by its id. */
    data class VvCancel(val id: String) : DlEvent

    // User tapped "pause" on the status card.
    data class VvPause(val id: String) : DlEvent

    // User tapped "resume" on the paused card.
    data class VvResume(val id: String) : DlEvent

    // User tapped "play partial" on a partially downloaded item.
    data class VvPlayPartial(val path: String, val title: String) : DlEvent

    /** Show / hide the collapsible history section. */
    data object ToggleHistory : DlEvent
    /** (Re-)read the download history. */
    data object RefreshHistory : DlEvent
    /** Play a history row. */
    data class HistoryClick(val uriString: String, val title: String) : DlEvent
    /** User postponed the storage migration. */
    data object MigrationLater : DlEvent
    data object RetryMigrationLater : DlEvent
    /** Copy the downloads to the new location. */
    data object MigrationCopy : DlEvent
    data object MigrationDelete : DlEvent
    /**
     * Same shape as HistoryClick: the URI travels as a string, not a parsed Uri.
     */
    data class LocalClick(val uriString: String, val title: String) : DlEvent
    /** Ask to delete a locally-completed file. Raises a confirm modal rather
     *  than deleting. */
    data class LocalDelete(val key: String, val title: String) : DlEvent
    /** Execute a confirmed local-file delete; [key] identifies the file. */
    data class ConfirmLocalDelete(val key: String) : DlEvent
    /** Retry a failed download. */
    data class RetryDownload(val magnet: String) : DlEvent

    /** User tapped the trash on a failed row. Raises the confirm modal. */
    data class RequestDeleteDownload(val magnet: String, val title: String) : DlEvent
    /** User confirmed deletion of a failed row. */
    data class ConfirmDeleteDownloadNow(val magnet: String) : DlEvent

    /** User tapped the cancel X on a download row. */
    data class CancelDownload(val magnet: String) : DlEvent

    /**
     * Files are addressed by magnet plus index; the same pair is used by PauseFile and ResumeFile.
     */
    data class ToggleFile(val magnet: String, val index: Int) : DlEvent
    data class SelectAllFiles(val magnet: String) : DlEvent
    /**
     * Only the starting index is carried; the end of the range is not part of the event.
     */
    data class SelectFilesFrom(val magnet: String, val fromIndex: Int) : DlEvent
    data class ConfirmFiles(val magnet: String) : DlEvent
    /**
     * path defaults to an empty string here, while ConfirmDeleteFileNow defaults it to null, so
     * code mapping one to the other must treat both as "no path".
     */
    data class EpisodeDelete(
        val magnet: String,
        val fileIndex: Int?,
        val fileName: String,
        val path: String = "",
    ) : DlEvent

    /** Delete a single torrent file; other files in the torrent are untouched. */
    data class DeleteFile(val magnet: String, val index: Int?, val name: String) : DlEvent
    /** User confirmed deletion of a single selected file. */
    data class ConfirmDeleteFileNow(
        val magnet: String,
        val fileIndex: Int?,
        val fileName: String,
        val path: String? = null,
    ) : DlEvent
    /** Pause / resume the whole download. `resume=false` pauses, `true`
     *  resumes. */
    data class PauseResumeDownload(val magnet: String, val resume: Boolean) : DlEvent
    /** Pause / resume a single file. */
    data class PauseFile(val magnet: String, val index: Int) : DlEvent
    data class ResumeFile(val magnet: String, val index: Int) : DlEvent

    /** Play an already-downloaded (resolved) file directly. */
    data class PlayResolvedFile(val path: String, val title: String, val queue: List<String> = emptyList()) : DlEvent
    /**
     * Keyed by magnet alone, unlike the other play events, which carry a path and title.
     */
    data class PlayFolder(val magnet: String) : DlEvent

    /** Select a download server. */
    data class SelectServer(val server: DownloadServers.Server) : DlEvent
    /** Switch to Server 2. */
    data object SwitchToServerTwo : DlEvent

    /** Opens the WhatsApp help chat. */
    data object WhatsAppHelp : DlEvent
    data object Back : DlEvent
}
