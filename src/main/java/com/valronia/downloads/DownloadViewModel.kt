/*
 * Builds and updates the state of the downloads screen for two download back ends: torrents
 * handled by DownloadManager and Server 1 jobs handled by VidVaultDownloads. start() must run
 * first, because it sets the title, type, media id and season/episode arguments that later events
 * and renders read. After that, onEvent turns each UI event into a manager call, a one-shot effect
 * (toast, playback, confirmation, navigation) or a change to local picker state.
 * renderPickerContent and renderProgress rebuild their parts of the single DownloadUiState flow.
 * Both managers' listeners call refreshProgress, so file selections and expanded packs are kept in
 * concurrent collections that those threads can read.
 */
package com.valronia.downloads

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valronia.ActiveDownload
import com.valronia.ActiveDownload.Status
import com.valronia.BatchItem
import com.valronia.DownloadManager
import com.valronia.DownloadServers
import com.valronia.R
import com.valronia.TorrentFile
import com.valronia.TorrentSource
import com.valronia.downloadmanager.ReleaseKind
import com.valronia.downloadmanager.parseRelease
import com.valronia.downloadmanager.prettySize
import com.valronia.downloadmanager.qualityOf
import com.valronia.home.HomeViewModel
import com.valronia.videoplayer.PlaybackHistory
import com.valronia.vidvault.NotOnServer
import com.valronia.vidvault.Server1Down
import com.valronia.vidvault.VidVault
import com.valronia.vidvault.VidVaultDownloads
import com.valronia.vidvault.VidVaultJob
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The downloads screen: torrent options (Server 2), Server 1 qualities and episodes, progress of
 * both kinds of download, finished packs, the Local tab and the playback history.
 */
class DownloadViewModel(application: Application) : AndroidViewModel(application) {

    /** One file of a download with the season and episode its name carries. */
    data class DlFileItem(val file: TorrentFile, val season: Int?, val episode: Int?)

    /** The torrent part of the list: cards still in work or single files, and finished packs. */
    data class DownloadContent(val torrents: List<TorrentCardUi>, val packs: List<PackCardUi>)

    /**
     * Kept as a plain Application so string lookups and manager calls can use it outside the
     * AndroidViewModel getter.
     */
    internal val app: Application = application
    /**
     * Internal so code in this module outside the class can read and update the screen state, such
     * as startTipRotation, which is handed this view model.
     */
    internal val _state = MutableStateFlow(DownloadUiState())
    val state: StateFlow<DownloadUiState> = _state
    /**
     * Effects are one-shot. trySend on a buffered channel never suspends, so emit can be called
     * from plain functions. receiveAsFlow hands each effect to only one collector.
     */
    private val effects = Channel<DlEffect>(Channel.BUFFERED)
    val effect: Flow<DlEffect> = effects.receiveAsFlow()

    /**
     * Both are set by start(). A value of zero or below is treated as absent, through takeIf { it
     * > 0 } at the call sites. seasonArg starts at -1.
     */
    internal var mediaId = 0
    internal var seasonArg = -1
    /**
     * Below 1 means no single episode was asked for, which, together with type "tv", makes
     * seasonMode true.
     */
    private var episodeArg = -1
    private var title = ""
    private var type = ""
    private var batch = false
    /**
     * The view model outlives the screen that created it, so a second start() call must not parse
     * again or reset the state.
     */
    private var started = false
    /**
     * Parsed once from the JSON passed to start(); read by both the torrent picker and
     * BatchQualityClick.
     */
    private var torrents: List<TorrentSource> = emptyList()

    /**
     * Server 1 picker state. vvLoading is true while a scrape runs. vvError holds a ready-to-show
     * message. vvEpisodes is filled only in season mode. vvEpisode is the row whose quality list
     * is open.
     */
    private var vvLoading = false
    private var vvError: String? = null
    private var vvQualities: List<String> = emptyList()
    private var vvEpisodes: List<Int> = emptyList()
    private var vvEpisode: Int? = null
    private var selectEpisodes = false
    /**
     * Both jobs are cancelled and replaced on each loadPicker call, so only the latest scrape and
     * tip rotation survive.
     */
    private var vvJob: Job? = null
    private var tipJob: Job? = null

    // Read by the progress listeners on the managers' threads as well.
    private val selections = ConcurrentHashMap<String, Set<Int>>()
    /**
     * Holds the titles of the packs shown expanded. PackClick toggles a title in or out, and
     * packCard lists episodes only for titles found here.
     */
    private val expandedPacks = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by magnet and file index. EpisodeDelete stores the path here, and ConfirmDeleteFileNow
     * removes it again when its event carries no path.
     */
    private val pendingPaths = HashMap<Pair<String, Int?>, String>()
    /**
     * Each subscribe call returns a function that onCleared invokes to detach the listener. Any
     * change in either manager rebuilds the progress part of the state.
     */
    private val unsubscribe = listOf(
        DownloadManager.subscribe { refreshProgress() },
        VidVaultDownloads.subscribe { refreshProgress() },
    )

    /**
     * When the buffer is full, trySend fails and the effect is dropped rather than waited on.
     */
    internal fun emit(effect: DlEffect) {
        effects.trySend(effect)
    }

    /**
     * Resolves a string resource through the application, formatting it with the given arguments.
     */
    private fun str(res: Int, vararg args: Any): String = app.getString(res, *args)

    /** A TV title without its " Season N" part, for the names of its episodes. */
    private val showTitle get() = title.substringBefore(" Season ")

    /**
     * A TV title with no episode argument, for example episodeArg -1 or 0. It switches the Server
     * 1 picker to whole-season rows and makes the scrape also load the season's episodes.
     */
    private val seasonMode get() = type == "tv" && episodeArg < 1

    /** An episode's code, such as S01E02. */
    private fun episodeCode(season: Int?, episode: Int) = "S%02dE%02d".format(season ?: 0, episode)

    /**
     * A missing season falls back to seasonArg. For example, with title "Show Season 2", season
     * null, seasonArg 2 and episode 5, the result is "Show S02E05". renderProgress relies on this
     * "showTitle " prefix to match episode downloads to the title.
     */
    private fun episodeTitle(season: Int?, episode: Int) = "$showTitle ${episodeCode(season ?: seasonArg, episode)}"

    /**
     * Sets up the screen once. A blank title gives the standalone tab view; otherwise the title
     * view shows either the server picker or, when there is nothing to pick from, progress only.
     */
    fun start(
        title: String, torrentsJson: String, batch: Boolean, type: String,
        mediaId: Int, imdbId: String, season: Int, episode: Int,
    ) {
        // A repeated call only re-renders progress; the early return yields the Unit of
        // renderProgress.
        if (started) return renderProgress()
        started = true
        this.title = title
        this.type = type
        this.batch = batch
        this.mediaId = mediaId
        seasonArg = season
        episodeArg = episode
        // Any malformed JSON, or any entry without "magnetUrl", makes getString or JSONArray
        // throw, which leaves the whole list empty. Other missing keys become "" or 0 through the
        // opt getters.
        torrents = runCatching {
            val arr = JSONArray(torrentsJson)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                TorrentSource(o.getString("magnetUrl"), o.optString("quality"), o.optString("size"),
                    o.optInt("seeds"), o.optInt("peers"), o.optString("title"))
            }
        }.getOrDefault(emptyList())
        // Both managers are initialised before the state reads shouldShowDownloadMigration, and
        // before renderProgress queries them.
        DownloadManager.init(app)
        VidVaultDownloads.init(app)
        val titled = title.isNotBlank()
        // The picker needs a title plus something to pick from: either parsed torrents, or a
        // positive mediaId for the Server 1 scrape.
        val picking = titled && (torrents.isNotEmpty() || mediaId > 0)
        _state.update {
            it.copy(
                isStandalone = !titled,
                pageTitle = title.ifBlank { str(R.string.dl_standalone_title) },
                isTitleMode = titled,
                showTabs = !titled,
                showBack = titled,
                showKicker = titled,
                showHelpCard = !titled,
                showMigration = !titled && DownloadManager.shouldShowDownloadMigration(app),
                showServerSection = picking,
                showProgressMode = titled && !picking,
                selectedServer = DownloadServers.get(app),
            )
        }
        // loadPicker renders the picker at once, with a loading state for Server 1, and then
        // progress is rendered for the downloads already under way.
        if (picking) loadPicker()
        renderProgress()
    }

    /**
     * Routes every UI event. Most branches end in showProgress or refreshProgress so the visible
     * list follows the manager call.
     */
    fun onEvent(event: DlEvent) {
        when (event) {
            is DlEvent.TabSelected -> {
                _state.update { it.copy(activeTab = event.tab) }
                // The Local tab rescans the download folder each time it is selected.
                if (event.tab == DlTab.LOCAL) loadLocal()
            }
            is DlEvent.TorrentOptionClick -> {
                // Zero or negative arguments are passed as null, so a film or a whole-season
                // torrent gets no season or episode.
                DownloadManager.startDownload(app, event.magnet, title,
                    seasonArg.takeIf { it > 0 }, episodeArg.takeIf { it > 0 })
                emit(DlEffect.Toast(R.string.dl_queued_one))
                showProgress()
            }
            is DlEvent.BatchQualityClick -> {
                // Keeps only single-episode releases of the chosen quality. distinctBy keeps the
                // first torrent per episode in list order, then sorting orders the batch. For
                // example, two 1080p torrents for E03 and one for E01 give a batch [E01, E03(first
                // seen)].
                val items = torrents.mapNotNull { t ->
                    val r = parseRelease(t.title)
                    if (r.kind != ReleaseKind.EPISODE || qualityOf(t.title) != event.quality) null
                    else BatchItem(t.magnetUrl, episodeTitle(r.season, r.episode!!), r.season ?: seasonArg, r.episode)
                }.distinctBy { it.episode }.sortedBy { it.episode }
                DownloadManager.startBatch(app, items)
                // The toast receives the number of queued episodes after duplicates are removed.
                emit(DlEffect.Toast(R.string.dl_queued_batch, listOf(items.size)))
                showProgress()
            }
            is DlEvent.BatchEpisodeClick -> {
                // The season falls back to seasonArg when the release name carries none.
                DownloadManager.startDownload(app, event.magnet, event.title,
                    event.season ?: seasonArg, event.episode, autoSelect = true)
                showProgress()
            }
            is DlEvent.EpisodePlay -> play(event.path, event.title, event.queue)
            is DlEvent.PackPlay -> play(event.path, event.title, event.queue)
            is DlEvent.PlayResolvedFile -> play(event.path, event.title, event.queue)
            is DlEvent.VvPlayPartial -> play(event.path, event.title, emptyList())
            is DlEvent.HistoryClick -> emit(DlEffect.Play(event.uriString, event.title))
            is DlEvent.LocalClick -> emit(DlEffect.Play(event.uriString, event.title))
            is DlEvent.PlayFolder -> playFolder(event.magnet)
            is DlEvent.PackClick -> {
                // remove returns false when the title was not expanded, in which case it is added.
                // One click therefore toggles the pack.
                if (!expandedPacks.remove(event.title)) expandedPacks += event.title
                refreshProgress()
            }
            DlEvent.OpenEpisodeSelector -> {
                // Toggles the episode-selection view and rebuilds the picker from the current vv
                // fields without scraping again.
                selectEpisodes = !selectEpisodes
                refreshPicker()
            }
            is DlEvent.VvQualityClick -> {
                // An episode picked from the season rows wins over the episode argument. Season
                // and episode are sent only for type "tv", so a film is queued with both null.
                val episode = vvEpisode ?: episodeArg.takeIf { it > 0 }
                // The download is named after the picked episode, for example "Show S02E05";
                // otherwise it takes the screen title.
                val display = vvEpisode?.let { episodeTitle(seasonArg, it) } ?: title
                VidVaultDownloads.queue(app, title, display, type, mediaId, mediaId.toString(),
                    seasonArg.takeIf { type == "tv" }, episode.takeIf { type == "tv" }, event.quality)
                emit(DlEffect.Toast(R.string.dl_queued_s1))
                showProgress()
            }
            is DlEvent.VvSeasonQualityClick -> queueSeason(vvEpisodes, event.quality)
            is DlEvent.VvSelectEpisodesClick -> queueSeason(event.episodes, event.quality)
            is DlEvent.VvEpisodeClick -> {
                // With only one quality offered, the episode is queued at once through
                // VvQueueEpisode. Otherwise its quality list opens by setting vvEpisode.
                if (event.qualities.size == 1) {
                    onEvent(DlEvent.VvQueueEpisode(event.episode, event.showTitle, event.qualities[0]))
                } else {
                    vvEpisode = event.episode
                    refreshPicker()
                }
            }
            is DlEvent.VvQueueEpisode -> {
                VidVaultDownloads.queue(app, title, episodeTitle(seasonArg, event.episode), "tv", mediaId,
                    mediaId.toString(), seasonArg, event.episode, event.quality)
                emit(DlEffect.Toast(R.string.dl_queued_s1))
                showProgress()
            }
            // Runs the whole scrape again, including the loading state and tips.
            DlEvent.RetryVvPicker -> loadPicker()
            is DlEvent.VvCancel -> VidVaultDownloads.cancel(event.id)
            is DlEvent.VvPause -> VidVaultDownloads.pause(event.id)
            is DlEvent.VvResume -> VidVaultDownloads.resume(event.id)
            // The history is reloaded after the flag flips, so it shows the preview or the full
            // list to match.
            DlEvent.ToggleHistory -> {
                _state.update { it.copy(historyExpanded = !it.historyExpanded) }
                loadHistory()
            }
            DlEvent.RefreshHistory -> {
                loadHistory()
                refreshProgress()
            }
            // Both events only hide the migration card for this screen state.
            DlEvent.MigrationLater, DlEvent.RetryMigrationLater -> _state.update { it.copy(showMigration = false) }
            DlEvent.MigrationCopy -> runMigration(copy = true)
            DlEvent.MigrationDelete -> runMigration(copy = false)
            // The route asks before a local file goes; its confirmation sends ConfirmLocalDelete.
            is DlEvent.LocalDelete -> Unit
            is DlEvent.ConfirmLocalDelete -> {
                // A failed delete shows the file's name. The list is rescanned either way, so it
                // reflects what is actually on disk.
                if (!DownloadManager.deleteFile(app, File(event.key))) {
                    emit(DlEffect.Toast(R.string.dl_delete_failed, listOf(File(event.key).name)))
                }
                loadLocal()
            }
            is DlEvent.RetryDownload -> DownloadManager.retryDownload(app, event.magnet)
            is DlEvent.RequestDeleteDownload -> emit(DlEffect.ConfirmDeleteDownload(event.magnet, event.title))
            is DlEvent.ConfirmDeleteDownloadNow -> DownloadManager.deleteDownload(app, event.magnet)
            is DlEvent.CancelDownload -> DownloadManager.removeDownload(app, event.magnet)
            is DlEvent.ToggleFile -> {
                // With no selection stored yet, picked is every file. For example, with files 0, 1
                // and 2, toggling 1 stores {0, 2}.
                val picked = picked(event.magnet)
                selections[event.magnet] = if (event.index in picked) picked - event.index else picked + event.index
                refreshProgress()
            }
            is DlEvent.SelectAllFiles -> {
                // Toggles select-all. If the current pick already equals every file it becomes
                // empty; otherwise every index is picked.
                val all = files(event.magnet).map { it.index }.toSet()
                selections[event.magnet] = if (picked(event.magnet) == all) emptySet() else all
                refreshProgress()
            }
            is DlEvent.SelectFilesFrom -> {
                // Picks the clicked file and every file after it in comparator order. An index
                // that is not found gives -1, coerced to 0, which picks all. For example, sorted
                // [4, 1, 7] with fromIndex 1 picks {1, 7}.
                val sorted = files(event.magnet).sortedWith(SelectFromNameComparator())
                val from = sorted.indexOfFirst { it.index == event.fromIndex }.coerceAtLeast(0)
                selections[event.magnet] = sorted.drop(from).map { it.index }.toSet()
                refreshProgress()
            }
            is DlEvent.ConfirmFiles -> {
                // An empty pick is ignored, leaving the card in selection. After a confirm the
                // stored pick is dropped, so a later selection starts again from all files.
                val picked = picked(event.magnet)
                if (picked.isNotEmpty()) {
                    DownloadManager.confirmFileSelection(app, event.magnet, picked.toIntArray())
                    selections.remove(event.magnet)
                }
            }
            is DlEvent.EpisodeDelete -> {
                // The path is kept for the confirmation step, which may come back without it.
                pendingPaths[event.magnet to event.fileIndex] = event.path
                emit(DlEffect.ConfirmDeleteFile(event.magnet, event.fileIndex, event.fileName))
            }
            is DlEvent.DeleteFile -> emit(DlEffect.ConfirmDeleteFile(event.magnet, event.index, event.name))
            is DlEvent.ConfirmDeleteFileNow -> {
                // The confirmation carries no path: the one the delete was asked with is kept here.
                val path = event.path ?: pendingPaths.remove(event.magnet to event.fileIndex)
                // Order matters. While the download still lists its files, the manager deletes the
                // episode by index. Only otherwise is the resolved path deleted directly, followed
                // by a rebuild, because no manager listener follows that delete.
                when {
                    event.fileIndex != null && DownloadManager.get(event.magnet)?.files != null ->
                        DownloadManager.deleteEpisode(app, event.magnet, event.fileIndex)
                    !path.isNullOrEmpty() -> {
                        DownloadManager.deleteFile(app, File(path))
                        refreshProgress()
                    }
                }
            }
            is DlEvent.PauseResumeDownload ->
                if (event.resume) DownloadManager.resumeDownload(app, event.magnet)
                else DownloadManager.pauseDownload(app, event.magnet)
            is DlEvent.PauseFile -> DownloadManager.pauseEpisode(app, event.magnet, event.index)
            is DlEvent.ResumeFile -> DownloadManager.resumeEpisode(app, event.magnet, event.index)
            is DlEvent.SelectServer -> {
                // The choice is stored through DownloadServers, and the picker is rebuilt for the
                // new server, which for Server 1 starts a fresh scrape.
                DownloadServers.set(app, event.server)
                _state.update { it.copy(selectedServer = event.server) }
                loadPicker()
            }
            // Shortcut that reuses the SelectServer branch with Server TWO.
            DlEvent.SwitchToServerTwo -> onEvent(DlEvent.SelectServer(DownloadServers.Server.TWO))
            DlEvent.WhatsAppHelp -> emit(DlEffect.OpenUrl(HomeViewModel.WHATSAPP_URL))
            DlEvent.Back -> emit(DlEffect.PopBack)
        }
    }

    /**
     * Turns on the progress part of the title view after something was queued.
     */
    private fun showProgress() {
        _state.update { it.copy(showProgressMode = true) }
        renderProgress()
    }

    /**
     * Strings that already carry a scheme, or start with "content:", pass through unchanged; plain
     * paths become file URIs.
     */
    private fun uriOf(path: String) =
        if (path.contains("://") || path.startsWith("content:")) path else Uri.fromFile(File(path)).toString()

    private fun play(path: String, title: String, queue: List<String>) =
        emit(DlEffect.Play(uriOf(path), title, queue.map(::uriOf)))

    /**
     * Plays the first video in the download's folder, with every video in comparator order as the
     * queue. No download, no folder or no videos ends in a toast or nothing.
     */
    private fun playFolder(magnet: String) {
        val dl = DownloadManager.get(magnet) ?: return
        val videos = dl.folder?.let(::videosIn)?.sortedWith(PlayFolderNameComparator()).orEmpty()
        if (videos.isEmpty()) return emit(DlEffect.Toast(R.string.dl_play_missing))
        play(videos[0].path, dl.title, videos.map { it.path })
    }

    /**
     * queueSeason returns how many episodes were added, and that count goes into the toast. The
     * episode selector is closed first so the picker re-renders in its plain form.
     */
    private fun queueSeason(episodes: List<Int>, quality: String) {
        val added = VidVaultDownloads.queueSeason(app, title, showTitle, mediaId, seasonArg, episodes, quality)
        selectEpisodes = false
        renderPickerContent()
        emit(DlEffect.Toast(R.string.dl_queued_season, listOf(added)))
        showProgress()
    }

    /**
     * An unknown magnet, or a download without a file list, gives an empty list.
     */
    private fun files(magnet: String) = DownloadManager.get(magnet)?.files.orEmpty()

    /** The files ticked for a torrent waiting for its choice; all of them until one is changed. */
    private fun picked(magnet: String) = selections[magnet] ?: files(magnet).map { it.index }.toSet()

    // ── Picker ────────────────────────────────────────────────────────────────

    private fun loadPicker() {
        // The torrent list is already in memory, so Server TWO needs no scrape.
        if (_state.value.selectedServer == DownloadServers.Server.TWO) return renderPickerContent()
        // Cancels any earlier scrape and clears its state before showing the loading picker.
        vvJob?.cancel()
        vvLoading = true
        vvError = null
        vvEpisode = null
        renderPickerContent()
        tipJob?.cancel()
        // The tips rotate only while the scrape runs; the finally block below cancels them.
        tipJob = viewModelScope.launch { startTipRotation(this@DownloadViewModel, tips()) }
        vvJob = viewModelScope.launch {
            try {
                val tv = type == "tv"
                // TV scrapes send seasonArg and episodeArg, or episode 1 when no episode was
                // given, which is how season mode fetches its quality list. Films send both as
                // null.
                val page = VidVault.scrape(type, mediaId.toString(), seasonArg.takeIf { tv },
                    (if (episodeArg > 0) episodeArg else 1).takeIf { tv }, app)
                vvQualities = page.qualities
                // Only season mode needs the episode list, sorted ascending for the rows.
                if (seasonMode) vvEpisodes = loadSeasonEpisodes().map { it.episode }.sorted()
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it is rethrown here before the
                // generic catch. A cancelled scrape therefore ends without an error message and
                // skips refreshPicker.
                throw e
            } catch (e: Server1Down) {
                vvError = str(R.string.dl_s1_down)
            } catch (e: NotOnServer) {
                // A title missing from the server is not an error. The empty quality list makes
                // vvPicker show the not-on-server message.
                vvQualities = emptyList()
            } catch (e: Exception) {
                vvError = str(R.string.dl_s1_generic, e.localizedMessage ?: e.javaClass.simpleName)
            } finally {
                // Runs for success, failure and cancellation alike, so the loading flag never
                // stays set.
                vvLoading = false
                tipJob?.cancel()
            }
            // Reached only after a normal end or a handled exception.
            refreshPicker()
        }
    }

    /**
     * Shown in turn while Server 1 is checked. The first tip depends on whether a season or a
     * single title is being looked up.
     */
    private fun tips() = listOf(
        str(if (seasonMode) R.string.dl_checking_s1_season else R.string.dl_checking_s1),
        str(R.string.dl_check_conn),
        str(R.string.dl_try_server2),
    )

    /**
     * Chooses the picker from the selected server and writes it into the state.
     */
    internal fun renderPickerContent() {
        val picker = if (_state.value.selectedServer == DownloadServers.Server.TWO) torrentPicker() else vvPicker()
        _state.update { it.copy(picker = picker) }
    }

    /**
     * Seed and peer counts of zero or below are given as null.
     */
    private fun option(t: TorrentSource, onClick: DlEvent) = TorrentOptionUi(
        key = t.magnetUrl, title = t.title, quality = t.quality, size = t.size,
        seeds = t.seeds.takeIf { it > 0 }?.toString(), peers = t.peers.takeIf { it > 0 }?.toString(),
        onClick = onClick,
    )

    private fun torrentPicker(): PickerUi {
        val header = str(R.string.dl_available_options)
        if (torrents.isEmpty()) return PickerUi(header, false, emptyMessage = str(R.string.dl_no_sources))
        // Orders torrents by the quality read from their titles, using the QUALITY_ORDER list of
        // VidVault.
        val byQuality = compareBy(TorrentPickerOrderComparator(VidVault.QUALITY_ORDER)) { t: TorrentSource -> qualityOf(t.title) }
        // Outside batch mode, every torrent is one option, ordered by quality.
        if (!batch) {
            return PickerUi(header, false,
                qualityOptions = torrents.sortedWith(byQuality).map { option(it, DlEvent.TorrentOptionClick(it.magnetUrl)) })
        }
        // Single-episode releases feed the batch rows. Everything else, such as season packs,
        // stays a plain option.
        val (episodes, packs) = torrents.partition { parseRelease(it.title).kind == ReleaseKind.EPISODE }
        val groups = episodes.groupBy { qualityOf(it.title) }
        val qualities = groups.keys.sortedWith(TorrentPickerOrderComparator(VidVault.QUALITY_ORDER))
        return PickerUi(
            header, false,
            qualityOptions = packs.sortedWith(byQuality).map { option(it, DlEvent.TorrentOptionClick(it.magnetUrl)) },
            batchQualities = qualities.map { q ->
                val eps = groups.getValue(q)
                // Each quality shows how many of its torrents are finished out of how many
                // distinct episodes it offers.
                BatchQualityUi(q, eps.count { DownloadManager.get(it.magnetUrl)?.status == Status.DONE },
                    eps.distinctBy { parseRelease(it.title).episode }.size, DlEvent.BatchQualityClick(q))
            },
            batchEpisodes = episodes.sortedWith(compareBy({ parseRelease(it.title).season }, { parseRelease(it.title).episode }))
                .map { t ->
                    val r = parseRelease(t.title)
                    // Each episode row clicks through to BatchEpisodeClick with its parsed season,
                    // episode and generated title.
                    option(t, DlEvent.BatchEpisodeClick(r.season, r.episode!!, t.magnetUrl, episodeTitle(r.season, r.episode)))
                },
            batchIntro = str(R.string.dl_batch_intro, episodes.mapNotNull { parseRelease(it.title).episode }.distinct().size),
        )
    }

    /**
     * Checks run in order: loading, then error, then no qualities, then season mode, then a single
     * title. An error therefore hides any qualities left from earlier.
     */
    private fun vvPicker(): PickerUi {
        val header = str(R.string.dl_available_s1)
        return when {
            // Keeps the loading tip already in the state, so re-rendering during a scrape does not
            // restart the rotation. Without one, it starts at tip 0.
            vvLoading -> PickerUi(header, false, loadingTip = _state.value.picker.loadingTip ?: LoadingUi(0, tips()))
            vvError != null -> PickerUi(header, true, errorMessage = vvError)
            vvQualities.isEmpty() -> PickerUi(header, true, emptyMessage = str(R.string.dl_s1_not_on))
            // When an episode row is open, the header names that episode and its quality buttons
            // are shown; otherwise only the season-wide buttons and the rows are shown.
            seasonMode -> PickerUi(
                vvEpisode?.let { str(R.string.dl_quality_title, it) } ?: header, false,
                seasonAllButtons = vvQualities.map { SeasonAllUi(it, vvEpisodes.size, DlEvent.VvSeasonQualityClick(it)) },
                showSelectEpisodes = selectEpisodes,
                episodeRows = vvEpisodes.map {
                    // The "vv:" prefix keeps these row keys apart from magnet-keyed torrent
                    // options.
                    TorrentOptionUi("vv:$it", episodeTitle(seasonArg, it), "", "", null, null,
                        DlEvent.VvEpisodeClick(it, showTitle, vvQualities))
                },
                vvQualities = if (vvEpisode != null) vvQualities else emptyList(),
                vvEpisodes = vvEpisodes,
            )
            else -> PickerUi(header, false, vvQualities = vvQualities)
        }
    }

    // ── Progress ──────────────────────────────────────────────────────────────

    internal fun renderProgress() {
        // In the title view, keeps downloads named exactly as the title, or starting with
        // showTitle and a space. For example, "Show Season 2" keeps "Show Season 2" and "Show
        // S02E05". The standalone view keeps all downloads.
        val s = _state.value
        val mine = DownloadManager.getAll().filter {
            !s.isTitleMode || it.title == title || it.title.startsWith("$showTitle ")
        }
        val content = buildDownloadContentOf(mine)
        // A null title asks for the jobs of every title, for the standalone view.
        val jobs = VidVaultDownloads.jobsFor(if (s.isTitleMode) title else null).map(::vvCard)
        // The storage line reports the usable space under the download root.
        val root = DownloadManager.downloadRoot(app)
        _state.update {
            it.copy(
                activeTorrents = content?.torrents.orEmpty(),
                downloadedPacks = content?.packs.orEmpty(),
                downloadedHeader = content?.packs?.takeIf { p -> p.isNotEmpty() }?.let { str(R.string.dl_downloaded_section) },
                activeVvJobs = jobs,
                emptyMessage = if (content == null && jobs.isEmpty()) str(R.string.dl_no_downloads) else null,
                storageLine = str(R.string.dl_storage_line, prettySize(root.usableSpace)),
            )
        }
    }

    /**
     * Splits downloads into cards and packs, each sorted by title ignoring case. It returns null
     * for no downloads, which renderProgress turns into the empty message when there are no Server
     * 1 jobs either.
     */
    internal fun buildDownloadContent(downloads: List<ActiveDownload>): DownloadContent? {
        if (downloads.isEmpty()) return null
        // The finished files of each download are looked up once (a folder found on disk is walked).
        val done = downloads.associateWith { if (it.status == Status.DONE) doneItems(it) else emptyList() }
        // Only a finished download with more than one finished file becomes a pack. One finished
        // file, or any unfinished download, stays a card.
        val (packs, cards) = downloads.partition { done.getValue(it).size > 1 }
        return DownloadContent(
            cards.sortedBy { it.title.lowercase() }.map { torrentCard(it, done.getValue(it)) },
            packs.sortedBy { it.title.lowercase() }.map { packCard(it, done.getValue(it)) },
        )
    }

    /** Where a file of this download lies on disk, if it is there. */
    private fun locate(dl: ActiveDownload, f: TorrentFile): File? {
        // Tries, in order: the path itself if absolute, the path under the download root, the path
        // under the download's folder, the bare name in that folder, and the folder itself when it
        // is a file of that name. For example, "Show\\E01.mkv" becomes "Show/E01.mkv" before
        // joining.
        val path = f.path.replace('\\', '/').trimStart('/')
        val folder = dl.folder?.let(::File)
        return listOfNotNull(
            File(f.path).takeIf { it.isAbsolute },
            File(DownloadManager.downloadRoot(app), path),
            folder?.let { File(it, path) },
            folder?.let { File(it, f.name) },
            folder?.takeIf { it.isFile && it.name == f.name },
        ).firstOrNull { it.isFile }
    }

    /** The video files at [path]: the file itself, or those in the folder and below it. */
    private fun videosIn(path: String) = File(path).walkTopDown()
        .filter { it.isFile && it.extension.lowercase() in HomeViewModel.VIDEO_EXTENSIONS }.toList()

    /** The finished files of a download; for a folder found on disk, the videos in it. */
    private fun doneItems(dl: ActiveDownload): List<DlFileItem> {
        // With a file list, keeps files that are not deleted and are downloaded or selected.
        // Without one, walks the folder for videos and gives each index -1, which packCard later
        // turns into a null fileIndex.
        val files = dl.files?.filter {
            it.index !in dl.deletedFileIndices &&
                (it.index in dl.downloadedFileIndices || it.index in dl.selectedFileIndices)
        } ?: dl.folder?.let(::videosIn)?.map { TorrentFile(-1, it.name, it.length(), it.absolutePath) }.orEmpty()
        // Season and episode come from each file's name, so names without them give null.
        return files.map { val r = parseRelease(it.name); DlFileItem(it, r.season, r.episode) }
    }

    /**
     * Uses the episode code when the name carries an episode, otherwise the file name.
     */
    private fun episodeLabel(item: DlFileItem) =
        if (item.episode != null) episodeCode(item.season, item.episode) else item.file.name

    /**
     * The watched percent comes from the playback record of the file's URI, or 0 when none exists.
     */
    private fun watched(file: File) =
        PlaybackHistory.getRecord(app, Uri.fromFile(file).toString())?.getPercent() ?: 0

    /**
     * Finished files that cannot be found on disk are dropped, so the count, total size and
     * episode list cover only located files. Episodes are listed only while the pack is expanded.
     */
    private fun packCard(dl: ActiveDownload, done: List<DlFileItem>): PackCardUi {
        val located = done
            .sortedWith(PackCardNameComparator(PackCardEpisodeComparator(PackCardSeasonComparator())))
            .mapNotNull { item -> locate(dl, item.file)?.let { item to it } }
        // The first located file in sort order serves as the pack's thumbnail source.
        val first = located.firstOrNull()?.second
        return PackCardUi(
            title = dl.title,
            fileCount = located.size,
            meta = str(R.string.dl_files_count, located.size, prettySize(located.sumOf { it.second.length() })),
            thumbPath = first?.absolutePath.orEmpty(),
            thumbSize = first?.length() ?: 0L,
            episodes = if (dl.title !in expandedPacks) emptyList() else located.map { (item, f) ->
                PackEpisodeUi(
                    key = "${dl.magnet}#${item.file.index}:${item.file.name}",
                    label = episodeLabel(item), size = prettySize(f.length()), watched = watched(f),
                    fileName = item.file.name, path = f.absolutePath, sizeBytes = f.length(),
                    magnet = dl.magnet, fileIndex = item.file.index.takeIf { it >= 0 },
                )
            },
        )
    }

    /**
     * For example, done 50 and total 200 give 25. A total of zero gives 0, and results are clamped
     * to 0..100.
     */
    private fun percent(done: Long, total: Long) = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0

    /**
     * Builds one card from the download's status. Progress, stats and per-file rows appear only
     * while downloading or paused. File selection appears only in SELECTING, and play appears only
     * when done.
     */
    private fun torrentCard(dl: ActiveDownload, done: List<DlFileItem>): TorrentCardUi {
        val m = dl.magnet
        val selecting = dl.status == Status.SELECTING
        val all = dl.files.orEmpty()
        val picked = picked(m)
        // A located first finished file is played directly; without one, play falls back to
        // PlayFolder.
        val single = done.firstOrNull()?.let { locate(dl, it.file) }
        val (status, color) = when (dl.status) {
            Status.FETCHING -> str(R.string.dl_fetching) to TorrentCardUi.StatusColor.MUTED
            Status.SELECTING -> str(R.string.dl_selecting) to TorrentCardUi.StatusColor.ACCENT
            Status.DOWNLOADING -> str(R.string.dl_downloading_pct, dl.percent.toInt()) to TorrentCardUi.StatusColor.PRIMARY
            Status.PAUSED -> str(R.string.dl_paused_pct, dl.percent.toInt()) to TorrentCardUi.StatusColor.MUTED
            Status.DONE -> str(R.string.dl_complete) to TorrentCardUi.StatusColor.SUCCESS
            Status.ERROR -> dl.errorMessage.orEmpty() to TorrentCardUi.StatusColor.DANGER
        }
        val working = dl.status == Status.DOWNLOADING || dl.status == Status.PAUSED
        // Per-file rows appear only for two or more selected files, leaving deleted ones out.
        val rows = if (!working || dl.selectedFileIndices.size < 2) emptyList() else all
            .filter { it.index in dl.selectedFileIndices && it.index !in dl.deletedFileIndices }
            .sortedWith(TorrentCardNameComparator())
            .map { f -> fileRow(dl, f) }
        // Pause, resume and retry follow the status. Finished and failed downloads offer delete
        // behind a confirmation, while the rest offer cancel. Pause is enabled only once the
        // download has a torrent id, or when it failed so retry can run.
        return TorrentCardUi(
            magnet = m,
            title = dl.title,
            meta = dl.totalSize.takeIf { it > 0 }?.let(::prettySize),
            showSpinner = dl.status == Status.FETCHING,
            status = status,
            statusColor = color,
            showProgress = working,
            progress = dl.percent.toInt(),
            stats = if (!working) null else str(R.string.dl_stats_line, prettySize(dl.downloaded), prettySize(dl.totalSize),
                DownloadManager.fmtSpeed(dl.speed), dl.peers, DownloadManager.fmtEta(dl.etaSeconds)),
            showButtons = true,
            pauseLabel = when (dl.status) {
                Status.DOWNLOADING -> str(R.string.dl_pause)
                Status.PAUSED -> str(R.string.dl_resume)
                Status.ERROR -> str(R.string.dl_retry_dl)
                else -> null
            },
            pauseEnabled = dl.torrentId != null || dl.status == Status.ERROR,
            pauseAction = when (dl.status) {
                Status.DOWNLOADING -> DlEvent.PauseResumeDownload(m, resume = false)
                Status.PAUSED -> DlEvent.PauseResumeDownload(m, resume = true)
                Status.ERROR -> DlEvent.RetryDownload(m)
                else -> null
            },
            cancelLabel = str(if (dl.status == Status.DONE || dl.status == Status.ERROR) R.string.dl_delete else R.string.dl_cancel),
            cancelAction = if (dl.status == Status.DONE || dl.status == Status.ERROR) DlEvent.RequestDeleteDownload(m, dl.title)
                           else DlEvent.CancelDownload(m),
            showPlay = dl.status == Status.DONE,
            playAction = if (dl.status != Status.DONE) null
                         else single?.let { DlEvent.PlayResolvedFile(it.absolutePath, dl.title) } ?: DlEvent.PlayFolder(m),
            showFileSection = selecting,
            fileSelectHeader = str(R.string.dl_select_files, picked.size, all.size),
            selectAllLabel = if (!selecting) null else str(if (picked.size == all.size) R.string.dl_deselect_all else R.string.dl_select_all),
            selectAllAction = DlEvent.SelectAllFiles(m).takeIf { selecting },
            confirmLabel = if (selecting) str(R.string.dl_confirm_files) else null,
            confirmEnabled = selecting && picked.isNotEmpty(),
            confirmAction = DlEvent.ConfirmFiles(m).takeIf { selecting },
            fileSelectRows = if (!selecting) emptyList() else all
                .sortedWith(FileRowsNameComparator(FileRowsEpisodeComparator(FileRowsSeasonComparator())))
                .map { FileSelectUi(it.index, it.name, prettySize(it.size), it.index in picked) },
            fileProgressRows = rows,
        )
    }

    /**
     * A file counts as done when the manager lists it as downloaded, or when its known size is
     * reached. For example, size 1000 and 1000 bytes is done even if not yet listed.
     */
    private fun fileRow(dl: ActiveDownload, f: TorrentFile): FileProgressUi {
        val bytes = dl.fileProgress[f.index] ?: 0L
        val done = f.index in dl.downloadedFileIndices || (f.size > 0 && bytes >= f.size)
        val paused = f.index in dl.pausedFileIndices
        // Active means bytes have arrived, the file is not done or paused, and the whole download
        // is running. Only then is the speed line shown.
        val active = !done && !paused && dl.status == Status.DOWNLOADING && bytes > 0
        // Only finished files are looked up on disk, which supplies both the play action and the
        // path for delete.
        val path = if (done) locate(dl, f) else null
        val r = parseRelease(f.name)
        return FileProgressUi(
            key = "${dl.magnet}#${f.index}",
            index = f.index,
            name = f.name,
            state = str(when {
                // Done takes precedence, then a paused file or paused download, then active, else
                // waiting.
                done -> R.string.dl_complete
                paused || dl.status == Status.PAUSED -> R.string.dl_state_paused
                active -> R.string.dl_state_downloading
                else -> R.string.dl_state_waiting
            }),
            percent = if (done) 100 else percent(bytes, f.size),
            doneSize = prettySize(if (done) f.size else bytes),
            totalSize = prettySize(f.size),
            showSpeedLine = active,
            speedLine = str(R.string.dl_speed_peers, DownloadManager.fmtSpeed(dl.speed), dl.peers),
            active = active,
            showMenu = true,
            playAction = path?.let { DlEvent.PlayResolvedFile(it.absolutePath, f.name) },
            pauseResumeAction = when {
                // Finished files get no pause or resume action.
                done -> null
                paused -> DlEvent.ResumeFile(dl.magnet, f.index)
                else -> DlEvent.PauseFile(dl.magnet, f.index)
            },
            deleteAction = DlEvent.EpisodeDelete(dl.magnet, f.index, f.name, path?.absolutePath ?: ""),
            badge = r.episode?.let { episodeCode(r.season, it) },
        )
    }

    /**
     * Server 1 jobs write to outputPath plus ".part" until done. A non-empty partial file allows
     * playing what has arrived so far.
     */
    private fun vvCard(job: VidVaultJob): VvCardUi {
        val partial = File(job.outputPath + ".part")
        val (status, color) = when (job.status) {
            VidVaultJob.Status.QUEUED -> str(R.string.dl_vv_queued) to TorrentCardUi.StatusColor.MUTED
            VidVaultJob.Status.DOWNLOADING -> str(R.string.dl_vv_downloading, job.percent) to TorrentCardUi.StatusColor.PRIMARY
            // Without a known total, the paused label leaves out the percent.
            VidVaultJob.Status.PAUSED -> (if (job.total > 0) str(R.string.dl_vv_paused, job.percent) else str(R.string.dl_vv_paused_plain)) to
                TorrentCardUi.StatusColor.MUTED
            VidVaultJob.Status.DONE -> str(R.string.dl_vv_complete) to TorrentCardUi.StatusColor.SUCCESS
            VidVaultJob.Status.FAILED -> str(R.string.dl_vv_failed, job.error.orEmpty()) to TorrentCardUi.StatusColor.DANGER
        }
        // A finished job hides its buttons and plays the output file.
        val done = job.status == VidVaultJob.Status.DONE
        return VvCardUi(
            id = job.id,
            title = job.displayTitle,
            meta = str(R.string.dl_vv_meta, job.quality.uppercase()),
            status = status,
            statusColor = color,
            showSpinner = job.status == VidVaultJob.Status.QUEUED,
            showProgress = job.status == VidVaultJob.Status.DOWNLOADING || job.status == VidVaultJob.Status.PAUSED,
            progress = job.percent,
            stats = when {
                // No stats when done or before any bytes arrive. The size-only form is used when
                // the total is unknown, and the speed suffix is added only while downloading.
                done || job.bytes <= 0 -> null
                job.total > 0 -> str(R.string.dl_vv_stats_known, prettySize(job.bytes), prettySize(job.total))
                else -> str(R.string.dl_vv_stats_sizeonly, prettySize(job.bytes))
            }?.plus(if (job.status == VidVaultJob.Status.DOWNLOADING) str(R.string.dl_vv_speed_suffix, DownloadManager.fmtSpeed(job.speed)) else ""),
            showButtons = !done,
            pauseLabel = str(if (job.isActive) R.string.dl_pause else if (job.status == VidVaultJob.Status.FAILED) R.string.dl_retry else R.string.dl_resume),
            pauseEnabled = !done,
            pauseAction = if (job.isActive) DlEvent.VvPause(job.id) else DlEvent.VvResume(job.id),
            cancelLabel = str(R.string.dl_cancel),
            cancelAction = DlEvent.VvCancel(job.id),
            showPlay = done || partial.length() > 0,
            playLabel = str(if (done) R.string.dl_play else R.string.dl_vv_play_partial),
            playAction = if (done) DlEvent.PlayResolvedFile(job.outputPath, job.displayTitle)
                         else DlEvent.VvPlayPartial(partial.path, job.displayTitle),
        )
    }

    // ── Local tab and history ─────────────────────────────────────────────────

    private fun loadLocal() {
        // Walks the download root on the IO dispatcher and writes the rows back when the walk
        // ends.
        _state.update { it.copy(localLoading = true) }
        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) {
                videosIn(DownloadManager.downloadRoot(app).path)
                    .sortedWith(FindVideosNameComparator())
                    .map { f ->
                        LocalRowUi(f.absolutePath, f.nameWithoutExtension, prettySize(f.length()),
                            Uri.fromFile(f).toString(), f.absolutePath, f.length())
                    }
            }
            _state.update {
                it.copy(localLoading = false, localVideos = rows,
                    localEmpty = if (rows.isEmpty()) str(R.string.dl_no_local) else null)
            }
        }
    }

    /**
     * Shows the first HISTORY_PREVIEW records unless expanded, while historyAllCount always gives
     * the full number.
     */
    private fun loadHistory() {
        val all = PlaybackHistory.getAll(app)
        val shown = if (_state.value.historyExpanded) all else all.take(HISTORY_PREVIEW)
        _state.update {
            it.copy(
                historyAllCount = all.size,
                history = shown.map { r ->
                    val file = Uri.parse(r.uriString).path?.let(::File)?.takeIf(File::isFile)
                    // The file path and size are filled only when the record's URI path points to
                    // an existing file; otherwise they are null and 0.
                    HistoryCardUi(r.key, r.title, str(R.string.dl_watched_pct, r.getPercent()), r.uriString,
                        file?.absolutePath, file?.length() ?: 0L)
                },
            )
        }
    }

    /**
     * Detaches both manager listeners so they stop calling into this view model.
     */
    override fun onCleared() {
        unsubscribe.forEach { it() }
    }

    private companion object {
        /**
         * Number of history records shown while the history is collapsed.
         */
        const val HISTORY_PREVIEW = 3
    }
}
