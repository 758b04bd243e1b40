/*
 * Renders a title's detail page from MediaInfoViewModel state and sends each user action back as a
 * MediaInfoEvent, while one-off effects from the view model reach onEffect through a collector
 * launched once per view model. MediaInfoRoute stacks a lazy column (header, shimmer placeholders
 * while loading, season pills, episodes and a season download button, cast, similar titles) under
 * a full-screen overlay chosen by state.sheet. Sheet draws that overlay with a dimmed backdrop
 * that dismisses on tap and a panel at the bottom. Header, Title and EpisodeRow draw single parts,
 * and a non-null state.busyKey disables the download buttons across the screen.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valronia.R
import com.valronia.home.GlideImage
import com.valronia.ui.PosterCard
import com.valronia.ui.theme.bg
import com.valronia.ui.theme.bgCard
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

/** A title's page: details, seasons and episodes, cast, similar titles, and the two sheets. */
@Composable
fun MediaInfoRoute(viewModel: MediaInfoViewModel, onEffect: (MediaInfoEffect) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED; state keeps its last value
    // meanwhile.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed only on viewModel, so the collector keeps the onEffect it was launched with; a
    // different onEffect passed later takes effect only once the view model changes.
    LaunchedEffect(viewModel) { viewModel.effects.collect(MediaInfoRouteEffectCollector(onEffect)) }
    val onEvent = viewModel::onEvent
    Box(Modifier.fillMaxSize().background(bg)) {
        LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
            // The header is always the first item, whether or not data has loaded.
            item(key = "top") { Header(state, onEvent) }
            if (state.isLoading) {
                item(key = "loading") {
                    LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A fixed four placeholders with no key function, so the row keys them by
                        // index.
                        items(4, itemContent = ComposableSingletons.shimmerItem)
                    }
                }
            }
            // Season pills, episodes, the episode spinner and the season download button all exist
            // only when there are seasons.
            if (state.seasons.isNotEmpty()) {
                item(key = "seasons") {
                    val pill = SeasonPillsSeasonItem(state.seasons, state, onEvent)
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Pills are keyed by season number, which therefore has to be unique.
                        items(state.seasons.size, key = { state.seasons[it].number }) { pill(this, it) }
                    }
                }
                val episode = MediaInfoEpisodeContent(state.episodes, state, onEvent)
                // Each key joins the selected season and the episode number, so season 2 episode 5
                // gets "e2:5". Switching seasons then yields new keys instead of reusing season
                // 1's episode 5 item, and the "e" prefix keeps these keys apart from the fixed
                // string keys.
                items(state.episodes.size, key = { "e${state.selectedSeason}:${state.episodes[it].number}" }) { episode(this, it) }
                // The spinner comes after whatever episodes are already listed.
                if (state.episodesLoading) item(key = "episodesLoading") {
                    CircularProgressIndicator(Modifier.padding(16.dp), color = gold)
                }
                item(key = "seasonDownload") {
                    // Downloads whichever season is selected in state.
                    OutlinedButton(
                        onClick = { onEvent(MediaInfoEvent.SeasonDownload(state.selectedSeason)) },
                        modifier = Modifier.padding(16.dp), content = ComposableSingletons.seasonDownloadLabel,
                    )
                }
            }
            if (state.cast.isNotEmpty()) {
                item(key = "cast") {
                    Title(stringResource(R.string.media_cast))
                    val cell = CastSectionItemContent(state.cast)
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cast cells are keyed by cast id, which must be unique within the list.
                        items(state.cast.size, key = { state.cast[it].id }) { cell(this, it) }
                    }
                }
            }
            if (state.similar.isNotEmpty()) {
                item(key = "similar") {
                    Title(stringResource(R.string.media_similar))
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Similar titles are keyed by id; a tap sends SimilarClicked carrying that
                        // item.
                        items(state.similar.size, key = { state.similar[it].id }) { i ->
                            val item = state.similar[i]
                            Box(Modifier.width(110.dp)) {
                                PosterCard(item.title, item.posterUrl, item.rating, item.year) { onEvent(MediaInfoEvent.SimilarClicked(item)) }
                            }
                        }
                    }
                }
            }
        }
        // Declared after the LazyColumn in the Box, so any sheet covers the whole list; NONE draws
        // nothing.
        when (state.sheet) {
            InfoSheet.WATCH_DOWNLOAD -> Sheet(onEvent) {
                Button(
                    onClick = { onEvent(MediaInfoEvent.SheetStream) }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg), content = ComposableSingletons.sheetStreamLabel,
                )
                // Only the download button waits on busyKey; the stream button above stays
                // enabled.
                OutlinedButton(onClick = { onEvent(MediaInfoEvent.SheetDownload) }, modifier = Modifier.fillMaxWidth(), enabled = state.busyKey == null) {
                    Text(stringResource(R.string.media_sheet_download))
                }
            }
            InfoSheet.SEASON_PICKER -> Sheet(onEvent) {
                // The chosen episode is remembered per pickerSeason: picking episode 4 and then
                // moving to season 2 resets it to 1. It also starts from 1 again each time the
                // sheet reopens, because the state leaves composition with it.
                val chosen = remember(state.pickerSeason) { androidx.compose.runtime.mutableStateOf(1) }
                Text(stringResource(R.string.media_select_season), color = textMuted)
                val season = SeasonPickerSheetSeasonItem(state.seasons, state, onEvent)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(state.seasons.size, key = { state.seasons[it].number }) { season(this, it) }
                }
                Text(stringResource(R.string.media_select_episode), color = textMuted)
                // The episode cells get the same chosen holder that the stream button reads below.
                val episode = SeasonPickerSheetEpisodeItem(state.pickerEpisodes, chosen)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(state.pickerEpisodes.size, key = { state.pickerEpisodes[it].number }) { episode(this, it) }
                }
                // Sends the picker season and the chosen episode number as they stand at the
                // moment of the click.
                Button(
                    onClick = { onEvent(MediaInfoEvent.PickerStream(state.pickerSeason, chosen.value)) }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg), content = ComposableSingletons.streamSelectedLabel,
                )
                // Disabled while busyKey is non-null, as with the movie sheet's download button.
                OutlinedButton(onClick = { onEvent(MediaInfoEvent.PickerDownloadSeason(state.pickerSeason)) }, modifier = Modifier.fillMaxWidth(), enabled = state.busyKey == null) {
                    Text(stringResource(R.string.media_download_season))
                }
            }
            InfoSheet.NONE -> {}
        }
    }
}

/**
 * Draws the backdrop with a back button, a poster beside the title facts and genres, the overview
 * text, then the main action and an optional trailer button.
 */
@Composable
private fun Header(state: MediaInfoUiState, onEvent: (MediaInfoEvent) -> Unit) {
    Box(Modifier.fillMaxWidth().height(220.dp)) {
        GlideImage(state.backdropUrl.orEmpty(), Modifier.fillMaxSize())
        IconButton(onClick = { onEvent(MediaInfoEvent.Back) }, modifier = Modifier.padding(8.dp).background(bg.copy(alpha = 0.6f), RoundedCornerShape(50))) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.media_back), tint = textPrimary)
        }
    }
    Row(Modifier.padding(16.dp)) {
        GlideImage(state.posterUrl.orEmpty(), Modifier.width(100.dp).height(150.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.padding(start = 16.dp)) {
            Text(state.title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops missing facts: with runtime null and the other three present,
            // three parts are joined by " · ", with no empty gap.
            val facts = listOfNotNull(
                state.year, state.runtime,
                state.seasonsCount?.let { stringResource(R.string.media_seasons_count, it) }, state.rating,
            )
            Text(facts.joinToString(" · "), color = textMuted, fontSize = 13.sp)
            // An empty genre list gives an empty line.
            Text(state.genres.joinToString(" · "), color = gold, fontSize = 12.sp)
        }
    }
    Text(state.overview, color = textPrimary, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp))
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while the page loads. Only mediaType "movie" gets the watch/download label;
        // every other value, null included, gets the stream label.
        Button(
            onClick = { onEvent(MediaInfoEvent.MainAction) }, enabled = !state.isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg),
            content = if (state.mediaType == "movie") ComposableSingletons.watchDownloadLabel else ComposableSingletons.streamLabel,
        )
        // The trailer button exists only while trailerUrl is non-null.
        if (state.trailerUrl != null) OutlinedButton(onClick = { onEvent(MediaInfoEvent.Trailer) }, content = ComposableSingletons.trailerLabel)
    }
}

@Composable
private fun Title(text: String) =
    Text(text, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp, 20.dp, 16.dp, 8.dp))

/**
 * Fills the screen with a 70% dimmed backdrop whose tap sends SheetDismiss, and anchors a card
 * with rounded top corners at the bottom that stacks the content with 12 dp gaps.
 */
@Composable
private fun Sheet(onEvent: (MediaInfoEvent) -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(bg.copy(alpha = 0.7f)).clickable { onEvent(MediaInfoEvent.SheetDismiss) }) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(bgCard, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .clickable(enabled = false) {}.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** One episode: still, number and title, runtime, and its play and download buttons. */
@Composable
fun EpisodeRow(e: EpisodeUi, seasonNumber: Int, busyKey: String?, onPlay: () -> Unit, onDownload: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        GlideImage(e.stillUrl.orEmpty(), Modifier.width(120.dp).height(68.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // A blank title, whitespace included, falls back to the numbered-only string;
            // otherwise both number and title are shown.
            Text(
                if (e.title.isBlank()) stringResource(R.string.media_episode_n, e.number) else stringResource(R.string.media_episode_titled, e.number, e.title),
                color = textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The runtime line is left out when it is null or not positive, so 0 minutes shows
            // nothing.
            e.runtimeMinutes?.takeIf { it > 0 }?.let { Text(stringResource(R.string.media_episode_runtime, it), color = textMuted, fontSize = 12.sp) }
        }
        // Play stays enabled whatever busyKey holds.
        IconButton(onClick = onPlay) { Icon(Icons.Rounded.PlayArrow, stringResource(R.string.media_stream), tint = gold) }
        // The spinner replaces the download button only for this episode: for season 2 episode 5
        // busyKey must equal "ep:2:5". Any other non-null busyKey leaves the button visible but
        // disabled, and null enables it.
        if (busyKey == "ep:$seasonNumber:${e.number}") CircularProgressIndicator(Modifier.size(24.dp), color = gold)
        else IconButton(onClick = onDownload, enabled = busyKey == null) {
            Icon(Icons.Rounded.Download, stringResource(R.string.media_episode_download), tint = textPrimary)
        }
    }
}

