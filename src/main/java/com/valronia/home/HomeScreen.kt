/*
 * Builds the home screen from the view model's state flow and sends every user action back as a
 * HomeEvent through viewModel.onEvent, while a launched effect hands the view model's one-off
 * effects to the given callbacks. HomeRoute lays out a single lazy column of keyed items: a title
 * bar, an optional hero, a chip row, an optional continue-watching row, one row per non-empty
 * catalogue section, a retry block and community buttons, with a spinner drawn over the list while
 * loading. Each horizontal row is fed by index-based key and content-type classes paired with the
 * nonNull cast. The private and public composables below draw single pieces: hero, section title,
 * poster row, watching card and chip.
 */
package com.valronia.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.valronia.ui.PosterCard
import com.valronia.ui.theme.BgElevated
import com.valronia.ui.theme.bgCard
import com.valronia.ui.theme.glassStroke
import com.valronia.ui.theme.glassSurfaceSoft
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

/** Home: hero, section chips, continue watching and the four catalogue rows. */
@Composable
fun HomeRoute(viewModel: HomeViewModel, callbacks: HomeCallbacks) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so state
    // keeps the last value it saw until collection resumes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect cancels and relaunches its collection whenever viewModel or callbacks changes, so
    // passing a new callbacks object on every recomposition would restart the collection each
    // time.
    LaunchedEffect(viewModel, callbacks) { viewModel.effects.collect(HomeEffectCollector(callbacks)) }
    // A bound method reference, so every lambda below sends straight to this view model instance.
    val onEvent = viewModel::onEvent
    // Plain remember, not rememberSaveable: an open notice dialog is lost when the activity is
    // recreated or the route leaves composition.
    var notice by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. The filter drops empty catalogues, so with trending and
    // anime empty, sections holds only the tv and kdrama entries and sections.size is 2.
    val sections = listOf(
        SectionUi("trending", R.string.home_section_trending, state.trending, R.id.moviesFragment),
        SectionUi("tv", R.string.home_section_tv, state.tv, R.id.tvFragment),
        SectionUi("anime", R.string.home_section_anime, state.anime, R.id.animeFragment),
        SectionUi("kdrama", R.string.home_section_kdrama, state.kdrama, R.id.kdramaFragment),
    ).filter { it.items.isNotEmpty() }

    // A Box, so the spinner drawn after the list sits on top of it.
    Box(Modifier.fillMaxSize().background(com.valronia.ui.theme.bg)) {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Fixed string keys let the list keep each one-off item's state and scroll position as
            // optional items above it appear or disappear.
            item(key = "top") {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.app_name), color = gold, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { onEvent(HomeEvent.SettingsClicked) }) {
                        Icon(Icons.Rounded.Settings, stringResource(R.string.home_settings_title), tint = textPrimary)
                    }
                }
            }
            // The hero item exists only while state.hero is non-null.
            state.hero?.let { hero -> item(key = "hero") { Hero(hero, onEvent) } }
            item(key = "chips") {
                // The content object serves every chip by index; the lambda wraps whatever value
                // it hands back in HomeEvent.ChipClicked.
                val content = ChipRowItemContent(state.chips) { onEvent(HomeEvent.ChipClicked(it)) }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // items takes the count plus key and content type as functions of the index.
                    // ChipRowItemKey reads the actionId of the chip at each index, and nonNull
                    // changes only the static type of that function. Every chip shares the content
                    // type "chip", so the row can reuse one chip's layout for another.
                    items(state.chips.size, ChipRowItemKey({ it.actionId }, state.chips).nonNull(), ChipRowItemContentType({ "chip" }, state.chips)) {
                        content.Content(this, it)
                    }
                }
            }
            // Without started items the whole row, title included, is left out.
            if (state.watching.isNotEmpty()) {
                item(key = "watching") {
                    Column(Modifier.padding(top = 20.dp)) {
                        SectionTitle(stringResource(R.string.home_watching_now))
                        val content = WatchingItemContent(state.watching) { onEvent(HomeEvent.WatchingClicked(it)) }
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Keys come from each watching item's key field; all cards share the
                            // content type "watching".
                            items(state.watching.size, WatchingSectionItemKey({ it.key }, state.watching).nonNull(), WatchingSectionItemContentType({ "watching" }, state.watching)) {
                                content.Content(this, it)
                            }
                        }
                    }
                }
            }
            // One content object is shared by all section rows; each row passes its index into
            // sections.
            val content = HomeContentItemContent(sections, onEvent)
            // Lazy lists throw on duplicate keys, so section keys must differ from one another and
            // from the fixed keys "top", "hero", "chips", "watching", "failed" and "community".
            items(sections.size, HomeContentItemKey({ it.key }, sections).nonNull(), HomeContentItemContentType({ "section" }, sections)) {
                content.Content(this, it)
            }
            // The failure block stays hidden during a load, even when state.isEmpty is already
            // true.
            if (!state.isLoading && state.isEmpty) {
                item(key = "failed") {
                    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.home_load_failed), color = textMuted)
                        Spacer(Modifier.height(12.dp))
                        // The label comes from a stored composable lambda passed as the button
                        // content.
                        Button(onClick = { onEvent(HomeEvent.Retry) }, content = HomeScreenComposables.retryLabel)
                    }
                }
            }
            item(key = "community") {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { onEvent(HomeEvent.TelegramClicked) }) { Text(stringResource(R.string.home_telegram)) }
                    // Only opens the local dialog; no event reaches the view model until the
                    // confirm button is pressed.
                    OutlinedButton(onClick = { notice = true }) { Text(stringResource(R.string.home_notice_fab)) }
                }
            }
        }
        // Declared after the LazyColumn in the Box, so it draws on top of the list, centred.
        if (state.isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = gold)
    }
    // Both buttons and an outside tap close the dialog; only the confirm button also sends
    // WhatsAppClicked.
    if (notice) {
        AlertDialog(
            onDismissRequest = { notice = false },
            title = { Text(stringResource(R.string.home_notice_title)) },
            text = { Text(stringResource(R.string.home_notice_body)) },
            confirmButton = { TextButton(onClick = { notice = false; onEvent(HomeEvent.WhatsAppClicked) }, content = HomeScreenComposables.whatsAppNoticeLabel) },
            dismissButton = { TextButton(onClick = { notice = false }, content = HomeScreenComposables.closeNoticeLabel) },
        )
    }
}

/**
 * Draws a 260 dp banner in which the backdrop fills the box and a bottom panel in the screen
 * colour at 60% alpha keeps the text readable over the image.
 */
@Composable
private fun Hero(hero: HeroUi, onEvent: (HomeEvent) -> Unit) {
    Box(Modifier.fillMaxWidth().height(260.dp)) {
        GlideImage(hero.backdropUrl, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(com.valronia.ui.theme.bg.copy(alpha = 0.6f)).padding(16.dp)) {
            Text(stringResource(R.string.home_kicker_now_streaming), color = gold, fontSize = 12.sp)
            Text(hero.title, color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Joins rating, year and the fixed type label with " · " as they stand, with no
            // formatting of its own.
            Text("${hero.rating} · ${hero.year} · ${stringResource(R.string.home_hero_type)}", color = textMuted, fontSize = 12.sp)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onEvent(HomeEvent.HeroPlayClicked) },
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = com.valronia.ui.theme.bg),
                    content = HomeScreenComposables.playNowLabel,
                )
                OutlinedButton(onClick = { onEvent(HomeEvent.HeroInfoClicked) }, content = HomeScreenComposables.moreInfoLabel)
            }
        }
    }
}

/**
 * The title takes all the width left over after the optional trailing action, because of
 * weight(1f).
 */
@Composable
private fun SectionTitle(text: String, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        action?.invoke()
    }
}

/** The given key classes return Any?; each key they build is non-null, as lazy lists require. */
@Suppress("UNCHECKED_CAST")
private fun ((Int) -> Any?).nonNull() = this as (Int) -> Any

/** A titled row of posters with its "See all". */
@Composable
fun MediaSection(section: SectionUi, onSeeAllClicked: () -> Unit, onItemClicked: (MediaItemUi) -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        SectionTitle(stringResource(section.titleRes)) {
            Text(stringResource(R.string.home_see_all), color = gold, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onSeeAllClicked))
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by id, so ids within one section must be unique, or the lazy row
            // throws.
            items(section.items.size, key = { section.items[it].id }) { i ->
                val item = section.items[i]
                // A fixed 120 dp width gives every poster in the row the same size.
                Box(Modifier.width(120.dp)) {
                    PosterCard(item.title, item.posterUrl, item.rating, item.year) { onItemClicked(item) }
                }
            }
        }
    }
}

/** A started video or a download: its frame, title and progress badge. */
@Composable
fun WatchingCard(item: WatchingItemUi, onClick: () -> Unit) {
    Column(Modifier.width(180.dp).clip(RoundedCornerShape(12.dp)).background(bgCard).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().height(100.dp)) {
            val path = item.thumbPath
            // Without a thumbnail path a plain elevated box keeps the 100 dp frame height.
            if (path != null) VideoFrameImage(path, item.thumbSize, Modifier.fillMaxSize())
            else Box(Modifier.fillMaxSize().background(BgElevated))
            Text(
                item.badge, color = com.valronia.ui.theme.bg, fontSize = 11.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(gold, RoundedCornerShape(50)).padding(horizontal = 6.dp),
            )
        }
        Text(item.title, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp, 6.dp, 8.dp, 0.dp))
        // ifBlank also treats a whitespace-only subtitle as blank and shows the watching-status
        // string instead.
        Text(item.subtitle.ifBlank { stringResource(R.string.home_status_watching) }, color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(8.dp, 0.dp, 8.dp, 8.dp))
    }
}

/** A glass chip of the section row. */
@Composable
fun GlassChip(label: String, onClick: () -> Unit) {
    // Modifier order matters: clip comes before background and clickable, so the fill and the
    // ripple stay inside the pill, and padding comes after clickable, so the padded area is part
    // of the tap target.
    Text(
        label, color = textPrimary, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(glassSurfaceSoft).border(1.dp, glassStroke, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

