/*
 * Drives a movie or TV detail screen: load fetches details once per type and id and fills one
 * immutable UI state. For shows, it also loads the episodes of the first numbered season. User
 * actions arrive through onEvent, which either changes the state (sheets, selected seasons,
 * picker) or sends one-shot effects such as navigation, playback, toasts and opening the download
 * screen. Downloads go through startDownload, which fetches torrent lists under a 20-second limit,
 * lets only one run at a time through busyKey, and clears that key when it ends. The main episode
 * list and the season picker each keep their own job, so a newer request cancels only its own
 * older one.
 */
package com.valronia.mediainfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valronia.Config
import com.valronia.Movie
import com.valronia.MovieCast
import com.valronia.MovieDetail
import com.valronia.R
import com.valronia.Repository
import com.valronia.TVDetail
import com.valronia.TVShow
import com.valronia.TorrentSource
import com.valronia.home.MediaItemUi
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screens observe state for rendering and collect effects for navigation and messages; everything
 * else is driven by load and onEvent.
 */
class MediaInfoViewModel : ViewModel() {

    /**
     * Every change goes through update with copy, so readers of state always see a whole snapshot
     * rather than a half-applied change.
     */
    internal val _state = MutableStateFlow(MediaInfoUiState())
    val state: StateFlow<MediaInfoUiState> = _state.asStateFlow()

    /**
     * Effects are consumed once by a single collector through receiveAsFlow; the buffer lets them
     * queue while nothing is collecting, and send suspends only when the buffer is full.
     */
    private val _effects = Channel<MediaInfoEffect>(Channel.BUFFERED)
    val effects: Flow<MediaInfoEffect> = _effects.receiveAsFlow()

    /**
     * Holds "type:id" of the last requested item, for example "movie:42", so repeated load calls
     * for the same item (such as on recomposition) do nothing.
     */
    private var loadedKey: String? = null
    /** The running episode fetches; a newer season's fetch cancels the older one. */
    private var episodesJob: Job? = null
    /**
     * Separate from episodesJob, so switching seasons in the picker never cancels the main episode
     * list and the reverse.
     */
    private var pickerEpisodesJob: Job? = null
    /**
     * Filled from the movie detail and passed along with sheet downloads; stays null for shows.
     */
    private var movieImdbId: String? = null
    /**
     * Parsed from the first four characters of the release date, for example "2019-05-03" gives
     * 2019, and used to narrow the movie torrent search.
     */
    internal var movieYear: Int? = null

    /**
     * The key is set before the coroutine starts, so a second call with the same arguments returns
     * at once even while the first load is still running.
     */
    fun load(id: Int, type: String) {
        val key = "$type:$id"
        if (loadedKey == key) return
        loadedKey = key
        viewModelScope.launch {
            // mediaId and mediaType are written first because later steps, episode loading and
            // downloads read them back from the state.
            _state.update { it.copy(isLoading = true, mediaId = id, mediaType = type) }
            if (type == "movie") loadMovie(id) else loadTV(id)
        }
    }

    private suspend fun loadMovie(id: Int) {
        val loaded = loadMovieDetail(id)
        // A null detail ends loading with the remaining fields left at their defaults; the key
        // stays set, so the same item is not requested again.
        val d = loaded.detail ?: run {
            _state.update { it.copy(isLoading = false) }
            return
        }
        movieImdbId = d.imdbId
        movieYear = d.releaseDate?.take(4)?.toIntOrNull()
        // Ratings use Locale.US so the decimal separator is always a point: 7.36 becomes "★ 7.4",
        // and a missing average shows "★ 0.0".
        _state.update {
            it.copy(
                isLoading = false,
                title = d.title.orEmpty(),
                backdropUrl = Config.tmdbImage(d.backdropPath, "w780").takeIf { u -> u.isNotBlank() },
                posterUrl = Config.tmdbImage(d.posterPath, "w342").takeIf { u -> u.isNotBlank() },
                year = d.releaseDate?.take(4) ?: "—",
                runtime = Repository.formatRuntime(d.runtime),
                rating = String.format(Locale.US, "★ %.1f", d.voteAverage ?: 0.0),
                overview = d.overview.orEmpty(),
                genres = d.genres?.take(3)?.map { g -> g.name }.orEmpty(),
                trailerUrl = loaded.trailerUrl,
                cast = loaded.credits.take(12).map { c -> c.toUi() },
                similar = loaded.similar.take(12).map { m ->
                    MediaItemUi(
                        id = m.id,
                        title = m.displayTitle,
                        posterUrl = Config.tmdbImage(m.posterPath, "w342").takeIf { u -> u.isNotBlank() },
                        rating = String.format(Locale.US, "%.1f", m.voteAverage ?: 0.0),
                        year = m.displayYear,
                        mediaType = "movie",
                    )
                },
            )
        }
    }

    /**
     * Mirrors loadMovie for shows, then starts the first season's episode fetch once the state
     * holds the season list.
     */
    private suspend fun loadTV(id: Int) {
        val loaded = loadTvLoaded(id)
        val d = loaded.detail ?: run {
            _state.update { it.copy(isLoading = false) }
            return
        }
        // Season 0 is dropped, so seasons 0, 1 and 2 become 1 and 2, and the first listed season
        // becomes the selected one. Blank names become empty strings, and a missing episode count
        // becomes 0.
        val seasons = d.seasons?.filter { s -> s.seasonNumber > 0 }.orEmpty()
            .map { s -> SeasonUi(s.seasonNumber, s.name?.takeIf { n -> n.isNotBlank() } ?: "", s.episodeCount ?: 0) }
        _state.update {
            it.copy(
                isLoading = false,
                title = d.name.orEmpty(),
                backdropUrl = Config.tmdbImage(d.backdropPath, "w780").takeIf { u -> u.isNotBlank() },
                posterUrl = Config.tmdbImage(d.posterPath, "w342").takeIf { u -> u.isNotBlank() },
                year = d.firstAirDate?.take(4) ?: "—",
                seasonsCount = d.numberOfSeasons,
                rating = String.format(Locale.US, "★ %.1f", d.voteAverage ?: 0.0),
                overview = d.overview.orEmpty(),
                genres = d.genres?.take(3)?.map { g -> g.name }.orEmpty(),
                trailerUrl = loaded.trailerUrl,
                seasons = seasons,
                selectedSeason = seasons.firstOrNull()?.number ?: 1,
                cast = loaded.credits.take(12).map { c -> c.toUi() },
                similar = loaded.similar.take(12).map { s ->
                    MediaItemUi(
                        id = s.id,
                        title = s.name.orEmpty(),
                        posterUrl = Config.tmdbImage(s.posterPath, "w342").takeIf { u -> u.isNotBlank() },
                        rating = String.format(Locale.US, "%.1f", s.voteAverage ?: 0.0),
                        year = s.firstAirDate?.take(4) ?: "—",
                        mediaType = _state.value.mediaType,
                    )
                },
            )
        }
        // With no numbered seasons, no episode fetch starts and selectedSeason keeps its fallback
        // of 1.
        seasons.firstOrNull()?.let { loadEpisodes(it.number) }
    }

    /**
     * The media id is read before the state change; the state is cleared and marked loading at
     * once, so the old season's episodes never show under the new selection.
     */
    private fun loadEpisodes(season: Int) {
        val id = _state.value.mediaId
        _state.update {
            it.copy(selectedSeason = season, episodes = emptyList(), episodesLoading = true)
        }
        // Cancelling the previous job keeps a slower, older season fetch from overwriting the
        // episodes of the season picked after it.
        episodesJob?.cancel()
        episodesJob = viewModelScope.launch {
            val eps = Repository.getSeasonEpisodes(id, season)
            _state.update {
                it.copy(
                    episodesLoading = false,
                    episodes = eps.map { e ->
                        EpisodeUi(
                            number = e.episode,
                            title = e.title ?: "",
                            runtimeMinutes = e.runtime ?: 0,
                            stillUrl = e.stillPath?.let { p -> Config.tmdbImage(p, "w300").takeIf { u -> u.isNotBlank() } },
                        )
                    },
                )
            }
        }
    }

    /**
     * Each event either changes state directly or sends an effect through emit; downloads
     * additionally pass through startDownload's busy guard.
     */
    fun onEvent(event: MediaInfoEvent) {
        when (event) {
            MediaInfoEvent.Back -> emit(MediaInfoEffect.PopBack)
            // With no trailer URL, the event is ignored.
            MediaInfoEvent.Trailer -> _state.value.trailerUrl?.let { emit(MediaInfoEffect.OpenUrl(it)) }
            // Movies open the watch-or-download sheet. Shows with seasons open the picker on the
            // currently selected season and load its episodes. A show without seasons plays
            // episode 1 of season 1 directly.
            MediaInfoEvent.MainAction -> {
                val s = _state.value
                if (s.mediaType == "movie") {
                    _state.update { it.copy(sheet = InfoSheet.WATCH_DOWNLOAD) }
                } else if (s.seasons.isNotEmpty()) {
                    val season = s.selectedSeason
                    _state.update {
                        it.copy(
                            sheet = InfoSheet.SEASON_PICKER,
                            pickerSeason = season,
                        )
                    }
                    loadPickerEpisodes(season)
                } else {
                    emitPlay(1, 1, " S01E01")
                }
            }
            MediaInfoEvent.SheetDismiss -> _state.update { it.copy(sheet = InfoSheet.NONE) }
            MediaInfoEvent.SheetStream -> {
                _state.update { it.copy(sheet = InfoSheet.NONE) }
                // Season and episode 1 are passed even for a movie, and the title gets no episode
                // suffix.
                emitPlay(1, 1)
            }
            MediaInfoEvent.SheetDownload -> {
                // The snapshot is taken once, so the title used in the search is the one shown
                // when the button was pressed.
                val s = _state.value
                startDownload(
                    DownloadSpec(
                        key = "sheet",
                        title = s.title,
                        type = "movie",
                        mediaId = s.mediaId,
                        season = -1,
                        episode = -1,
                        imdbId = movieImdbId,
                        closeSheet = true,
                        fetch = { Repository.getMovieTorrents(s.title, movieYear) },
                    ),
                )
            }
            is MediaInfoEvent.SeasonSelected -> loadEpisodes(event.number)
            is MediaInfoEvent.EpisodePlay -> emitPlay(
                event.season,
                event.episode,
                episodeSuffix(event.season, event.episode),
            )
            is MediaInfoEvent.EpisodeDownload -> {
                // The key "ep:2:7" for season 2 episode 7 lets the screen mark that one row as
                // busy. A mediaId of 0 or less is passed as null to the torrent search.
                val s = _state.value
                startDownload(
                    DownloadSpec(
                        key = "ep:${event.season}:${event.episode}",
                        title = s.title + episodeSuffix(event.season, event.episode),
                        type = "tv",
                        mediaId = s.mediaId,
                        season = event.season,
                        episode = event.episode,
                        imdbId = null,
                        closeSheet = false,
                        fetch = {
                            Repository.getEpisodeTorrents(
                                s.title,
                                event.season,
                                event.episode,
                                s.mediaId.takeIf { id -> id > 0 },
                            )
                        },
                    ),
                )
            }
            is MediaInfoEvent.SeasonDownload -> startSeasonDownload(
                event.season,
                "season:${event.season}",
                closeSheet = false,
            )
            is MediaInfoEvent.PickerSeasonSelected -> {
                // The picker's season is separate from selectedSeason, so browsing in the picker
                // leaves the main episode list unchanged.
                _state.update { it.copy(pickerSeason = event.season) }
                loadPickerEpisodes(event.season)
            }
            is MediaInfoEvent.PickerStream -> {
                _state.update { it.copy(sheet = InfoSheet.NONE) }
                emitPlay(event.season, event.episode, episodeSuffix(event.season, event.episode))
            }
            is MediaInfoEvent.PickerDownloadSeason -> startSeasonDownload(
                event.season,
                "picker",
                closeSheet = true,
            )
            is MediaInfoEvent.SimilarClicked -> emit(
                MediaInfoEffect.OpenDetail(event.item.id, event.item.title, event.item.mediaType),
            )
        }
    }

    /**
     * Works like loadEpisodes but fills the picker fields; the media id comes from the snapshot
     * taken before the loading flags are set.
     */
    private fun loadPickerEpisodes(season: Int) {
        val s = _state.value
        _state.update { it.copy(pickerEpisodes = emptyList(), pickerEpisodesLoading = true) }
        pickerEpisodesJob?.cancel()
        pickerEpisodesJob = viewModelScope.launch {
            val eps = Repository.getSeasonEpisodes(s.mediaId, season)
            _state.update {
                it.copy(
                    pickerEpisodesLoading = false,
                    pickerEpisodes = eps.map { e ->
                        EpisodeUi(
                            number = e.episode,
                            title = e.title ?: "",
                            runtimeMinutes = e.runtime ?: 0,
                            stillUrl = e.stillPath?.let { p -> Config.tmdbImage(p, "w300").takeIf { u -> u.isNotBlank() } },
                        )
                    },
                )
            }
        }
    }

    /**
     * batch is captured by both lambdas: fetch writes it, and isBatch reads it afterwards. This
     * works because startDownload calls isBatch only after fetch has returned.
     */
    private fun startSeasonDownload(season: Int, key: String, closeSheet: Boolean) {
        val s = _state.value
        // Set by the fetch so the download screen knows whether a season pack was found.
        var batch = false
        startDownload(
            DownloadSpec(
                key = key,
                title = s.title + " Season " + season,
                type = "tv",
                mediaId = s.mediaId,
                season = season,
                episode = -1,
                imdbId = null,
                closeSheet = closeSheet,
                fetch = {
                    val res = Repository.getSeasonTorrents(
                        s.title,
                        season,
                        s.mediaId.takeIf { id -> id > 0 },
                    )
                    batch = res.size > 1
                    res
                },
                isBatch = { batch },
            ),
        )
    }

    /**
     * Returns silently while any download is pending, so a second tap anywhere is dropped rather
     * than queued.
     */
    private fun startDownload(spec: DownloadSpec) {
        if (_state.value.busyKey != null) return
        _state.update { it.copy(busyKey = spec.key) }
        viewModelScope.launch {
            try {
                // withTimeout cancels the fetch after 20 seconds and throws
                // TimeoutCancellationException, which the first catch turns into the slow-network
                // toast.
                val torrents = withTimeout(20_000L) { spec.fetch() }
                if (torrents.isEmpty()) {
                    emit(MediaInfoEffect.ShowToast(R.string.media_no_sources))
                } else {
                    val batch = spec.isBatch()
                    // Only movies with a positive id and no known IMDb id trigger an extra lookup;
                    // if that also gives nothing, orEmpty passes an empty string.
                    val finalImdb = if (spec.type == "movie" && spec.mediaId > 0 && spec.imdbId.isNullOrBlank()) {
                        Repository.getMovieImdbId(spec.mediaId)
                    } else {
                        spec.imdbId
                    }
                    emit(
                        MediaInfoEffect.OpenDownload(
                            DownloadArgs(
                                title = spec.title,
                                torrentsJson = torrentsToJson(torrents),
                                batch = batch,
                                type = spec.type,
                                mediaId = spec.mediaId,
                                imdbId = finalImdb.orEmpty(),
                                season = spec.season,
                                episode = spec.episode,
                            ),
                        ),
                    )
                }
            } catch (e: TimeoutCancellationException) {
                emit(MediaInfoEffect.ShowToast(R.string.media_slow))
            } catch (e: CancellationException) {
                // Rethrowing keeps real cancellation, such as the view model being cleared, from
                // being reported as a failure.
                throw e
            } catch (e: Exception) {
                emit(MediaInfoEffect.ShowToast(R.string.media_failed))
            } finally {
                // Runs on success, failure and cancellation alike, so busyKey is always freed; the
                // sheet is closed only for specs that ask for it.
                _state.update {
                    it.copy(
                        busyKey = null,
                        sheet = if (spec.closeSheet) InfoSheet.NONE else it.sheet,
                    )
                }
            }
        }
    }

    /**
     * The title and ids are taken from the current state at call time, and the suffix is appended
     * to the title as is.
     */
    private fun emitPlay(season: Int, episode: Int, titleSuffix: String = "") {
        val s = _state.value
        emit(
            MediaInfoEffect.Play(
                title = s.title + titleSuffix,
                season = season,
                episode = episode,
                mediaType = s.mediaType,
                mediaId = s.mediaId,
            ),
        )
    }

    /**
     * Pads both numbers to two digits: season 1 episode 5 gives " S01E05", and season 12 episode
     * 103 gives " S12E103". The leading space separates the suffix from the title.
     */
    private fun episodeSuffix(season: Int, episode: Int): String =
        String.format(Locale.US, " S%02dE%02d", season, episode)

    private fun emit(effect: MediaInfoEffect) {
        // Each effect is sent from its own coroutine, so a full buffer suspends that coroutine and
        // never the caller.
        viewModelScope.launch { _effects.send(effect) }
    }

    /**
     * Each torrent becomes one object with six named fields, and the list is sent on as a single
     * JSON array string.
     */
    private fun torrentsToJson(torrents: List<TorrentSource>): String {
        val arr = JSONArray()
        torrents.forEach { t ->
            arr.put(
                JSONObject().apply {
                    put("magnetUrl", t.magnetUrl)
                    put("quality", t.quality)
                    put("size", t.size)
                    put("seeds", t.seeds)
                    put("peers", t.peers)
                    put("title", t.title)
                },
            )
        }
        return arr.toString()
    }

    /**
     * A blank image URL becomes null, so the UI can tell a missing photo apart from an empty
     * string.
     */
    private fun MovieCast.toUi() = CastUi(
        id = id,
        name = name.orEmpty(),
        role = character.orEmpty(),
        photoUrl = Config.tmdbImage(profilePath, "w185").takeIf { it.isNotBlank() },
    )

    /**
     * Bundles everything one download request needs. key is what busyKey holds while it runs,
     * fetch is called once under the timeout, and isBatch is read only after fetch succeeds.
     */
    data class DownloadSpec(
        val key: String,
        val title: String,
        val type: String,
        val mediaId: Int,
        val season: Int,
        val episode: Int,
        val imdbId: String?,
        val closeSheet: Boolean,
        val fetch: suspend () -> List<TorrentSource>,
        val isBatch: () -> Boolean = { false },
    )

    /**
     * A null detail tells loadMovie that nothing could be shown; the other fields are used only
     * when detail is present.
     */
    data class Loaded(
        val detail: MovieDetail?,
        val trailerUrl: String?,
        val credits: List<MovieCast>,
        val similar: List<Movie>,
    )

    /**
     * The TV counterpart of Loaded; similar holds shows, which loadTV maps with the current media
     * type.
     */
    data class LoadedTv(
        val detail: TVDetail?,
        val trailerUrl: String?,
        val credits: List<MovieCast>,
        val similar: List<TVShow>,
    )
}
