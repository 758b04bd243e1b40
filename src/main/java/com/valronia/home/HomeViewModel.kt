/*
 * Feeds the home screen: it loads a catalogue of four media rails, maps the domain models to
 * display models, and builds a "Watching" rail from playback history and downloads. The catalogue
 * comes from HomePreload when a preloaded copy is waiting, and otherwise from four concurrent
 * repository calls. UI events arrive through onEvent and become either a state reload or a one-off
 * HomeEffect sent through a buffered channel. All screen state lives in one StateFlow that is
 * replaced by copy. Watching rebuilds cancel any earlier rebuild and wait 400 ms before running,
 * except on the first load.
 */
package com.valronia.home

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valronia.ActiveDownload
import com.valronia.Config
import com.valronia.DownloadManager
import com.valronia.KDramaItem
import com.valronia.Movie
import com.valronia.R
import com.valronia.Repository
import com.valronia.TVShow
import com.valronia.videoplayer.PlaybackHistory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Section chips shown on Home, each paired with its navigation action. */
internal val HomeChips = listOf(
    SectionChipUi(R.string.home_chip_manga, R.id.action_home_to_manga),
    SectionChipUi(R.string.home_chip_live_sports, R.id.action_home_to_liveSports),
    SectionChipUi(R.string.home_chip_radio, R.id.action_home_to_radio),
    SectionChipUi(R.string.home_chip_anime, R.id.action_home_to_anime),
    SectionChipUi(R.string.home_chip_kdrama, R.id.action_home_to_kdrama),
    SectionChipUi(R.string.home_chip_the_lab, R.id.action_home_to_theLab),
)

/**
 * Presentation logic for the home screen. Holds catalogue data + UI state,
 * converts domain models to display-ready UI models, and emits one-off
 * effects (navigation, external intents) for the activity to react to.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    // Every change goes through update with copy, so collectors only ever see whole snapshots and
    // never a half-applied change.
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    // The buffered channel holds effects sent before anyone collects. With receiveAsFlow, each
    // effect reaches only one collector, and only once.
    private val _effects = Channel<HomeEffect>(Channel.BUFFERED)
    val effects: Flow<HomeEffect> = _effects.receiveAsFlow()

    // Holds the latest watching rebuild so that a newer request can cancel it before it writes
    // stale data.
    private var watchJob: Job? = null
    // Holds the callback returned by DownloadManager.subscribe; it is invoked in onCleared.
    private var unsubscribeDownloads: (() -> Unit)? = null

    // DownloadManager.init is called before subscribe, and before the first watching rebuild reads
    // getAll.
    init {
        DownloadManager.init(application)
        // Every download callback starts a delayed rebuild. If five callbacks arrive within 400
        // ms, only the last rebuild finishes, because each one cancels the one before.
        unsubscribeDownloads = DownloadManager.subscribe { refreshWatching() }
        refresh()
        // immediate skips the 400 ms wait, so the rail fills as soon as the screen opens.
        refreshWatching(immediate = true)
    }

    // Removes the download callback so the manager stops calling into this view model once it is
    // cleared.
    override fun onCleared() {
        unsubscribeDownloads?.invoke()
        super.onCleared()
    }

    // Retry is the only event that reloads the catalogue. The hero events do nothing while hero is
    // null, which is the case while loading or when trending came back empty.
    fun onEvent(event: HomeEvent) {
        when (event) {
            is HomeEvent.ChipClicked -> emit(HomeEffect.Navigate(event.chip.actionId, event.chip.labelRes))
            is HomeEvent.SeeAllClicked -> emit(HomeEffect.Navigate(event.destinationId, event.labelRes))
            is HomeEvent.ItemClicked -> emit(HomeEffect.OpenDetail(event.item.id, event.item.title, event.item.mediaType))
            is HomeEvent.WatchingClicked -> when (val target = event.item.target) {
                is WatchingTarget.Resume -> emit(HomeEffect.ResumePlayback(target.uriString, target.title))
                is WatchingTarget.OpenDownloads -> emit(HomeEffect.OpenDownloads(target.title))
            }
            HomeEvent.TelegramClicked -> emit(HomeEffect.OpenUrl(TELEGRAM_URL))
            HomeEvent.WhatsAppClicked -> emit(HomeEffect.OpenUrl(WHATSAPP_URL))
            HomeEvent.SettingsClicked -> emit(HomeEffect.OpenDownloadSettings)
            HomeEvent.Retry -> refresh()
            HomeEvent.HeroPlayClicked, HomeEvent.HeroInfoClicked -> _state.value.hero?.let {
                emit(HomeEffect.OpenDetail(it.id, it.title, it.mediaType))
            }
        }
    }

    // Launching a coroutine for each effect keeps onEvent non-suspending, even when send has to
    // wait for buffer space.
    private fun emit(effect: HomeEffect) {
        viewModelScope.launch { _effects.send(effect) }
    }

    // The preload is consumed, so a later Retry fetches from the network. Loading preloaded data
    // skips the isLoading flag entirely.
    private fun refresh() {
        viewModelScope.launch {
            // Use the preloaded catalogue if one is available.
            val preloaded = HomePreload.consume()
            if (preloaded != null) {
                applyCatalogue(preloaded)
                return@launch
            }
            _state.update { it.copy(isLoading = true) }
            // coroutineScope runs the four fetches in parallel. If one throws, the others are
            // cancelled and the exception leaves this launch without reaching applyCatalogue.
            val data = coroutineScope {
                // Each rail is capped at its first ten items.
                val trending = async { Repository.getTrendingMovies().take(10) }
                val tv = async { Repository.getAiringTodayTV().take(10) }
                val anime = async { Repository.getAnimeList().take(10) }
                val kdrama = async { Repository.getKDramaSeries().take(10) }
                HomePreload.Catalogue(
                    trending.await(),
                    tv.await(),
                    anime.await(),
                    kdrama.await()
                )
            }
            applyCatalogue(data)
        }
    }

    // The hero is the first trending movie, so it also heads the trending rail. An empty trending
    // list gives a null hero.
    private fun applyCatalogue(data: HomePreload.Catalogue) {
        _state.update {
            it.copy(
                isLoading = false,
                hero = data.trending.firstOrNull()?.toHero(),
                trending = data.trending.map { item -> item.toUi() },
                tv = data.tv.map { item -> item.toUi() },
                anime = data.anime.map { item -> item.toUi() },
                kdrama = data.kdrama.map { item -> item.toUi() }
            )
        }
    }

    // The rebuild runs on Dispatchers.IO because it reads the playback history, reads file lengths
    // and walks download folders.
    private fun refreshWatching(immediate: Boolean = false) {
        watchJob?.cancel()
        watchJob = viewModelScope.launch(Dispatchers.IO) {
            if (!immediate) delay(400)

            // Only entries that are started and not finished are kept. Thumbnails use the URI's
            // path; thumbSize falls back to 0 when the path cannot be parsed or its length cannot
            // be read.
            val history = PlaybackHistory.getAll(getApplication())
                .filter { !it.isFinished() && it.getPercent() > 0 }
                .map { item ->
                    val path = runCatching { Uri.parse(item.uriString).path }.getOrNull()
                    WatchingItemUi(
                        key = "history:${item.key}:${item.uriString}",
                        title = item.title,
                        subtitle = "",
                        badge = "${item.getPercent()}%",
                        thumbPath = path?.takeIf(String::isNotBlank),
                        thumbSize = path?.let { runCatching { File(it).length() }.getOrNull() } ?: 0L,
                        target = WatchingTarget.Resume(item.uriString, item.title)
                    )
                }

            // Downloads in ERROR status are left out. The thumbnail is the first file found in a
            // top-down walk of the folder whose lowercased extension is in VIDEO_EXTENSIONS, so
            // "Clip.MKV" matches.
            val downloads = DownloadManager.getAll()
                .filter { it.status != ActiveDownload.Status.ERROR }
                .map { item ->
                    val file = item.folder?.let { folder ->
                        File(folder).walkTopDown().firstOrNull { file ->
                            file.isFile && file.extension.lowercase() in VIDEO_EXTENSIONS
                        }
                    }
                    // The badge truncates and then clamps the percent: 99.7 becomes "99%", 120
                    // becomes "100%" and -3 becomes "0%".
                    WatchingItemUi(
                        key = "download:${item.magnet}",
                        title = item.title,
                        subtitle = item.status.name,
                        badge = "${item.percent.toInt().coerceIn(0, 100)}%",
                        thumbPath = file?.path,
                        thumbSize = file?.length() ?: 0L,
                        target = WatchingTarget.OpenDownloads(item.title)
                    )
                }

            // The whole rail is replaced, with history entries first and then downloads.
            _state.update { it.copy(watching = history + downloads) }
        }
    }

    // Mapping from domain models to display-ready UI models.
    private fun Movie.toHero() = HeroUi(
        id = id,
        title = title ?: "",
        rating = "★ %.1f".format(Locale.US, voteAverage ?: 0.0),
        year = releaseDate?.take(4) ?: "—",
        overview = overview.orEmpty(),
        backdropUrl = Config.tmdbImage(backdropPath, "w780"),
        mediaType = "movie"
    )

    // A blank image URL becomes a null poster. Locale.US fixes the decimal point: 8.46 gives "8.5"
    // and a null vote gives "0.0". A release date of "2023-05-01" gives "2023", and a missing date
    // gives "—".
    private fun Movie.toUi() = MediaItemUi(
        id = id,
        title = title ?: "",
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage ?: 0.0),
        year = releaseDate?.take(4) ?: "—",
        mediaType = "movie"
    )

    // Same as the movie mapping, but it reads name and firstAirDate and tags the item "tv".
    private fun TVShow.toUi() = MediaItemUi(
        id = id,
        title = name ?: "",
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage ?: 0.0),
        year = firstAirDate?.take(4) ?: "—",
        mediaType = "tv"
    )

    // These fields are used without null fallbacks. A blank release date yields "—", and mediaType
    // is copied from the item.
    private fun KDramaItem.toUi() = MediaItemUi(
        id = id,
        title = title,
        posterUrl = Config.tmdbImage(posterPath, "w342").ifBlank { null },
        rating = String.format(Locale.US, "%.1f", voteAverage),
        year = releaseDate.take(4).ifBlank { "—" },
        mediaType = mediaType
    )

    companion object {
        const val TELEGRAM_URL = "https://t.me/example_channel"
        const val WHATSAPP_URL = "https://www.whatsapp.com/channel/EXAMPLECHANNEL00000000000"

        // Entries must stay lowercase because they are compared against lowercased file
        // extensions.
        internal val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "webm", "m4v", "ts", "flv")
    }
}
