/*
 * Drives a catalog screen for one fixed mode (movies, TV, K-drama or anime). It exposes UI state
 * as a StateFlow and one-shot navigation effects through a buffered channel. start sets the mode
 * once and loads the default lists. Each query change then resets to the defaults or runs a
 * debounced search whose job replaces the previous one. Repository results are mapped to
 * MediaItemUi by the toUi extensions, and anime mode keeps separate movie and series grids plus a
 * search-results flag.
 */
package com.valronia.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valronia.Config
import com.valronia.KDramaItem
import com.valronia.Movie
import com.valronia.Repository
import com.valronia.TVShow
import com.valronia.home.MediaItemUi
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class CatalogViewModel : ViewModel() {

    internal val _state = MutableStateFlow(CatalogUiState())
    val state: StateFlow<CatalogUiState> = _state.asStateFlow()

    /**
     * Effects are queued until collected and, through receiveAsFlow, each one reaches a single
     * collector.
     */
    private val _effects = Channel<CatalogEffect>(Channel.BUFFERED)
    val effects: Flow<CatalogEffect> = _effects.receiveAsFlow()

    private var mode: CatalogMode? = null
    private var actionId: Int = 0
    private var searchJob: Job? = null

    /**
     * Only the first call takes effect, so later calls with another mode or actionId are ignored.
     */
    fun start(mode: CatalogMode, actionId: Int) {
        if (this.mode != null) return // 이미 초기화됨
        this.mode = mode
        this.actionId = actionId
        loadDefault()
    }

    fun onEvent(event: CatalogEvent) {
        when (event) {
            is CatalogEvent.ItemClick ->
                emit(CatalogEffect.OpenDetail(actionId, event.item.id, event.item.mediaType, event.item.title))

            is CatalogEvent.QueryChanged -> onQueryChanged(event.query)
        }
    }

    private fun onQueryChanged(raw: String) {
        val q = raw.trim()
        // The untrimmed text is stored so the field echoes what was typed, while the trimmed q
        // drives the decisions and the search.
        _state.update { it.copy(query = raw) }

        // The pending search is cancelled before the early returns, so a cleared or too-short
        // query can't be overwritten by late results.
        searchJob?.cancel()
        val mode = this.mode ?: return

        // ANIME는 2자 미만이면 검색 결과 숨김
        if (mode == CatalogMode.ANIME && q.length < 2) {
            // The default anime grids in animeMovies and animeSeries stay loaded; only the result flag and
            // echoed query reset.
            _state.update { it.copy(showSearchResults = false, searchLabel = "") }
            return
        }
        // Outside anime mode, only an empty query restores the defaults, so a one-character query
        // still searches.
        if (mode != CatalogMode.ANIME && q.isEmpty()) {
            loadDefault()
            return
        }

        searchJob = viewModelScope.launch {
            // This is a 400 ms debounce. When "dune" is typed quickly, each keystroke cancels the
            // prior job here, so only one search runs.
            delay(400)
            _state.update { it.copy(loading = true) }
            val results = search(q)
            _state.update {
                // showSearchResults is true only for non-empty results, so an anime search with no
                // hits leaves the default grids showing.
                if (mode == CatalogMode.ANIME) {
                    it.copy(
                        loading = false,
                        items = results,
                        showSearchResults = results.isNotEmpty(),
                        searchLabel = q,
                    )
                } else {
                    it.copy(loading = false, items = results)
                }
            }
        }
    }

    private fun loadDefault() {
        val mode = this.mode ?: return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // Every mode writes all three lists, so the anime grids stay empty in other modes and
            // items stays empty in anime mode.
            val (items, first, second) = when (mode) {
                CatalogMode.MOVIES -> Grids(
                    items = Repository.getPopularMovies().map { it.toUi("movie") },
                )
                CatalogMode.TV -> Grids(
                    items = Repository.getPopularTV().map { it.toUi("tv") },
                )
                // Series are fetched before movies, one after the other, and series come first in
                // the combined list.
                CatalogMode.KDRAMA -> {
                    val series = Repository.getKDramaSeries()
                    val movies = Repository.getKDramaMovies()
                    Grids(items = (series + movies).map { it.toUi() })
                }
                // The two fetches run concurrently, and coroutineScope cancels the other one if
                // either fails.
                CatalogMode.ANIME -> coroutineScope {
                    val movieDeferred = async { Repository.getAnimeMovies() }
                    val tvDeferred = async { Repository.getAnimeSeries() }
                    Grids(
                        first = movieDeferred.await().map { it.toUi("movie") },
                        second = tvDeferred.await().map { it.toUi("tv") },
                    )
                }
            }
            // Resets showSearchResults so the anime screen falls back to its default grids.
            _state.update { it.copy(loading = false, items = items, animeMovies = first, animeSeries = second, showSearchResults = false) }
        }
    }

    private suspend fun search(query: String): List<MediaItemUi> {
        // If start has not run yet, the search returns an empty list.
        return when (mode ?: return emptyList()) {
            CatalogMode.MOVIES -> Repository.searchMovies(query).map { it.toUi("movie") }
            CatalogMode.TV -> Repository.searchTV(query).map { it.toUi("tv") }
            // Movies come first and the merged list is capped at 21, so 20 movies plus 20 shows
            // yields all 20 movies and 1 show.
            CatalogMode.KDRAMA, CatalogMode.ANIME -> coroutineScope {
                val movies = async { Repository.searchMovies(query) }
                val tv = async { Repository.searchTV(query) }
                (movies.await().map { it.toUi("movie") } + tv.await().map { it.toUi("tv") }).take(21)
            }
        }
    }

    /**
     * Locale.US keeps a dot separator, so 7.84 becomes "7.8" and a null score becomes "0.0". A
     * blank image URL becomes a null poster.
     */
    private fun Movie.toUi(type: String) = MediaItemUi(
        id = id,
        title = displayTitle,
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage ?: 0.0),
        year = displayYear,
        mediaType = type,
    )

    /**
     * A date of "2021-03-05" gives "2021" and a null date gives "—", but an empty string gives "".
     */
    private fun TVShow.toUi(type: String) = MediaItemUi(
        id = id,
        title = name ?: "",
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage ?: 0.0),
        year = firstAirDate?.take(4) ?: "—",
        mediaType = type,
    )

    /**
     * A blank releaseDate gives "—", and mediaType is taken from the item itself.
     */
    private fun KDramaItem.toUi(): MediaItemUi = MediaItemUi(
        id = id,
        title = title,
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage),
        year = releaseDate.take(4).ifBlank { "—" },
        mediaType = mediaType,
    )

    /**
     * The send runs in its own coroutine so callers never suspend.
     */
    private fun emit(effect: CatalogEffect) {
        viewModelScope.launch { _effects.send(effect) }
    }

    private data class Grids(
        val items: List<MediaItemUi> = emptyList(),
        val first: List<MediaItemUi> = emptyList(),
        val second: List<MediaItemUi> = emptyList(),
    )
}
