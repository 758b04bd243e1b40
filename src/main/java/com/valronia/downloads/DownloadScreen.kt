/*
 * Draws the downloads screen from a DownloadUiState and sends user actions back as DlEvent values
 * through one dispatch function. DownloadRoute collects the view model's state and effects,
 * forwards events to the view model, and turns delete requests into a confirm dialog whose button
 * sends the matching confirm event. DownloadScreen lays out one LazyColumn: a header, then either
 * the local tab, or the downloads tab with the picker while a title is being chosen and otherwise
 * the active cards, finished packs and empty line, followed by history. The card composables below
 * only read display-ready UI models and dispatch events.
 */
package com.valronia.downloads

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valronia.DownloadServers
import com.valronia.R
import com.valronia.VideoThumbnails
import com.valronia.ui.Pill
import com.valronia.ui.theme.BgElevated
import com.valronia.ui.theme.bg
import com.valronia.ui.theme.bgCard
import com.valronia.ui.theme.glassStroke
import com.valronia.ui.theme.glassSurfaceSoft
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

/**
 * danger colours errors and destructive actions; success is the colour for the SUCCESS status.
 */
private val danger = androidx.compose.ui.graphics.Color(0xFFE5534B)
private val success = androidx.compose.ui.graphics.Color(0xFF57AB5A)

/** The downloads screen; delete confirmations are asked here before the view model acts. */
@Composable
fun DownloadRoute(viewModel: DownloadViewModel, onEffect: (DlEffect) -> Unit) {
    val state by viewModel.state.collectAsState()
    // The pending confirmation; while it is non-null the dialog below is shown, and both dialog
    // buttons set it back to null.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Remembered per view model so the lambda keeps its identity across recompositions. A
    // LocalDelete both opens the confirm dialog and still goes to the view model; only the
    // dialog's confirm sends ConfirmLocalDelete.
    val dispatch: (DlEvent) -> Unit = remember(viewModel) {
        { event ->
            if (event is DlEvent.LocalDelete) {
                confirm = Confirm(R.string.dl_confirm_delete_local_title, R.string.dl_confirm_delete_local_body,
                    event.title, DlEvent.ConfirmLocalDelete(event.key))
            }
            viewModel.onEvent(event)
        }
    }
    // Collects one-off effects for as long as this view model is shown; the two delete
    // confirmations become dialogs here and every other effect goes to onEffect.
    androidx.compose.runtime.LaunchedEffect(viewModel) {
        viewModel.effect.collect(DownloadRouteCollector { effect ->
            when (effect) {
                is DlEffect.ConfirmDeleteDownload -> confirm = Confirm(R.string.dl_confirm_delete_download_title,
                    R.string.dl_confirm_delete_download_body, effect.title, DlEvent.ConfirmDeleteDownloadNow(effect.magnet))
                is DlEffect.ConfirmDeleteFile -> confirm = Confirm(R.string.dl_confirm_delete_file_title,
                    R.string.dl_confirm_delete_file_body, effect.fileName,
                    DlEvent.ConfirmDeleteFileNow(effect.magnet, effect.fileIndex, effect.fileName))
                else -> onEffect(effect)
            }
        })
    }
    DownloadScreen(state, dispatch)
    // The title string takes the item's name as its format argument; confirming clears the dialog
    // before sending the stored event.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            containerColor = BgElevated,
            title = { Text(stringResource(c.title, c.name), color = textPrimary) },
            text = { Text(stringResource(c.body), color = textMuted) },
            confirmButton = { TextButton(onClick = { confirm = null; dispatch(c.event) }, content = ComposableSingletons.deleteButtonText) },
            dismissButton = { TextButton(onClick = { confirm = null }, content = ComposableSingletons.cancelButtonText) },
        )
    }
}

/** A delete waiting for its confirmation: the dialog's texts, the item's name and the event it sends. */
private data class Confirm(val title: Int, val body: Int, val name: String, val event: DlEvent)

/** Draws a list item that the compiler's form of an item lambda (a Java class) describes. */
@Composable
private fun LazyItemScope.Draw(item: Function4<LazyItemScope, Int, Composer, Int, Unit>, index: Int) =
    item.invoke(this, index, currentComposer, 0)

/**
 * Turns DownloadUiState into list items; apart from the tutorial flag it keeps itself, it only
 * reads state and calls dispatch.
 */
@Composable
private fun DownloadScreen(state: DownloadUiState, dispatch: (DlEvent) -> Unit) {
    var tutorial by remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize().background(bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is the first item on both tabs.
        item(key = "header") { Header(state, dispatch) }
        // On the local tab only the local items follow; the return skips the rest of the downloads
        // content, history included.
        if (state.activeTab == DlTab.LOCAL) {
            localTab(state, dispatch)
            return@LazyColumn
        }
        // Optional items appear only when the state provides them; fixed keys let the list keep
        // each one's place across updates.
        state.storageLine?.let { item(key = "storage") { Text(it, color = textMuted, fontSize = 12.sp) } }
        if (state.showMigration) item(key = "migration") { MigrationCard(dispatch) }
        if (state.showHelpCard) item(key = "help") {
            Card {
                Text(stringResource(R.string.dl_help_body), color = textMuted, fontSize = 13.sp)
                TextButton(onClick = { tutorial = true }, content = ComposableSingletons.helpButtonText)
            }
        }
        if (state.showServerSection) item(key = "servers") { ServerSection(state.selectedServer, dispatch) }
        // While a title is open and no progress is being shown, the picker replaces the active
        // cards, finished packs and empty line.
        if (state.isTitleMode && !state.showProgressMode) {
            picker(state.picker, dispatch)
        } else {
            val torrents = state.activeTorrents
            // Torrent cards are keyed by magnet and vv jobs by id, so rows keep their place as the
            // lists change; the constant content types group each kind of card.
            items(torrents.size, TorrentCardItemKey({ it.magnet }, torrents), TorrentCardContentType({ "torrent" }, torrents)) {
                Draw(TorrentCardItemContent(torrents, dispatch), it)
            }
            val jobs = state.activeVvJobs
            items(jobs.size, VvCardItemKey({ it.id }, jobs), VvCardContentType({ "vv" }, jobs)) {
                Draw(VvCardItemContent(jobs, dispatch), it)
            }
            // Finished downloads follow under their header, keyed by pack title.
            state.downloadedHeader?.let { item(key = "downloaded") { SectionTitle(it) } }
            val packs = state.downloadedPacks
            items(packs.size, PackCardItemKey({ it.title }, packs), PackCardContentType({ "pack" }, packs)) {
                Draw(PackCardItemContent(packs, dispatch), it)
            }
            state.emptyMessage?.let { item(key = "empty") { EmptyLine(it) } }
        }
        if (state.history.isNotEmpty()) {
            item(key = "historyTitle") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle(stringResource(R.string.dl_history_title), Modifier.weight(1f))
                    // The toggle shows only while more history exists than is listed, or while it
                    // is expanded so it can be collapsed again.
                    if (state.historyAllCount > state.history.size || state.historyExpanded) {
                        TextButton(onClick = { dispatch(DlEvent.ToggleHistory) }) {
                            // Expanded shows the "less" text; collapsed shows the "all" text with
                            // the full count, for example 12 when 5 of 12 are listed.
                            Text(if (state.historyExpanded) stringResource(R.string.dl_history_less)
                                 else stringResource(R.string.dl_history_all, state.historyAllCount), color = gold)
                        }
                    }
                }
            }
            val history = state.history
            // One content object serves every history row and is called directly with the row
            // scope and index.
            val content = HistoryItemContent(history, dispatch)
            items(history.size, HistoryItemKey({ it.key }, history), HistoryContentType({ "history" }, history)) {
                content(this, it)
            }
        }
    }
    /**
     * The confirm button dispatches WhatsAppHelp but leaves the dialog open; only dismissing or
     * the close button sets tutorial back to false.
     */
    if (tutorial) {
        AlertDialog(
            onDismissRequest = { tutorial = false },
            containerColor = BgElevated,
            title = ComposableSingletons.tutorialTitleText,
            text = ComposableSingletons.tutorialContent,
            confirmButton = { TextButton(onClick = { dispatch(DlEvent.WhatsAppHelp) }, content = ComposableSingletons.whatsappTutorialText) },
            dismissButton = { TextButton(onClick = { tutorial = false }, content = ComposableSingletons.closeTutorialText) },
        )
    }
    /**
     * The episode selector opens from the state, not a local flag: it shows while
     * picker.showSelectEpisodes is true, and its qualities come from the season-wide buttons.
     */
    if (state.picker.showSelectEpisodes) {
        EpisodeSelectorDialog(
            EpisodeSelector(state.picker.vvEpisodes, state.picker.seasonAllButtons.map { it.quality }, state.pageTitle),
            dispatch,
        )
    }
}

/**
 * The back arrow, kicker and tabs each appear only when the state asks; the tab pills mark the
 * active tab and send TabSelected.
 */
@Composable
private fun Header(state: DownloadUiState, dispatch: (DlEvent) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (state.showBack) {
                IconButton(onClick = { dispatch(DlEvent.Back) }) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.media_back), tint = textPrimary)
                }
            }
            Column {
                if (state.showKicker) Text(stringResource(R.string.dl_kicker), color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(state.pageTitle, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (state.showTabs) {
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillLabel(stringResource(R.string.dl_tab_downloads), state.activeTab == DlTab.DOWNLOADS,
                    { dispatch(DlEvent.TabSelected(DlTab.DOWNLOADS)) })
                PillLabel(stringResource(R.string.dl_tab_local), state.activeTab == DlTab.LOCAL,
                    { dispatch(DlEvent.TabSelected(DlTab.LOCAL)) })
            }
        }
    }
}

/**
 * Loading indicator, empty text and local rows are added independently, so more than one can show
 * at once; rows are keyed by their key field.
 */
private fun LazyListScope.localTab(state: DownloadUiState, dispatch: (DlEvent) -> Unit) {
    if (state.localLoading) item(key = "localLoading", content = ComposableSingletons.loadingItem)
    state.localEmpty?.let { item(key = "localEmpty") { EmptyLine(it) } }
    val rows = state.localVideos
    items(rows.size, LocalRowItemKey({ it.key }, rows), LocalRowContentType({ "local" }, rows)) {
        Draw(LocalRowItemContent(rows, dispatch), it)
    }
}

/**
 * Adds the picker's items in a fixed order: header, loading tip, error with retry, empty text,
 * server hint, debug text, batch intro and qualities, option rows, vv qualities, season-wide
 * buttons, the episode selector button and episode rows. Each part appears only when its field is
 * set or non-empty.
 */
private fun LazyListScope.picker(p: PickerUi, dispatch: (DlEvent) -> Unit) {
    p.header?.let { item(key = "pickerHeader") { SectionTitle(it) } }
    p.loadingTip?.let { tip ->
        item(key = "pickerLoading") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), color = gold, strokeWidth = 2.dp)
                Spacer(Modifier.size(12.dp))
                // A tipIndex outside the tips list shows an empty line instead of failing.
                Text(tip.tips.getOrNull(tip.tipIndex).orEmpty(), color = textMuted, fontSize = 13.sp)
            }
        }
    }
    p.errorMessage?.let {
        item(key = "pickerError") {
            Column {
                Text(it, color = danger)
                TextButton(onClick = { dispatch(DlEvent.RetryVvPicker) }) { Text(stringResource(R.string.dl_retry), color = gold) }
            }
        }
    }
    p.emptyMessage?.let { item(key = "pickerEmpty") { EmptyLine(it) } }
    if (p.showServerTwoHint) item(key = "serverTwoHint") {
        OutlinedButton(onClick = { dispatch(DlEvent.SwitchToServerTwo) }) { Text(stringResource(R.string.dl_try_server2), color = gold) }
    }
    p.debugText?.let { item(key = "pickerDebug") { Text(it, color = textMuted, fontSize = 11.sp) } }
    p.batchIntro?.let { item(key = "batchIntro") { Text(it, color = textMuted) } }
    if (p.batchQualities.isNotEmpty()) item(key = "batchQualities") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pill fills dl_batch_quality with the quality in upper case and its have and
            // total counts, and a tap sends the quality's own event.
            p.batchQualities.forEach { q ->
                PillLabel(stringResource(R.string.dl_batch_quality, q.quality.uppercase(), q.have, q.total), onClick = { dispatch(q.event) })
            }
        }
    }
    // The q:, e: and all: prefixes keep these rows from sharing a key when options across groups
    // have the same key; episode rows use their key as it is.
    p.qualityOptions.forEach { o -> item(key = "q:" + o.key) { OptionRow(o, dispatch) } }
    p.batchEpisodes.forEach { o -> item(key = "e:" + o.key) { OptionRow(o, dispatch) } }
    if (p.vvQualities.isNotEmpty()) item(key = "vvQualities") {
        // One content object, given the qualities and a handler that dispatches VvQualityClick,
        // draws every chip of the row; each chip is keyed by its quality string.
        val content = QualityItemContent(p.vvQualities) { dispatch(DlEvent.VvQualityClick(it)) }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(p.vvQualities.size, QualityItemKey({ it }, p.vvQualities), QualityContentType(NullContentType, p.vvQualities)) {
                content(this, it)
            }
        }
    }
    p.seasonAllButtons.forEach { b ->
        item(key = "all:" + b.quality) {
            Button(onClick = { dispatch(b.event) }, colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg)) {
                Text(stringResource(R.string.dl_download_all_season, b.episodes, b.quality.uppercase()))
            }
        }
    }
    if (p.vvEpisodes.isNotEmpty()) item(key = "selectEpisodes") {
        OutlinedButton(onClick = { dispatch(DlEvent.OpenEpisodeSelector) }) { Text(stringResource(R.string.dl_select_episodes), color = gold) }
    }
    p.episodeRows.forEach { o -> item(key = o.key) { OptionRow(o, dispatch) } }
}

@Composable
private fun EpisodeSelectorDialog(selector: EpisodeSelector, dispatch: (DlEvent) -> Unit) {
    // Every episode starts ticked; both this set and the quality below reset whenever a different
    // selector arrives, because remember is keyed on it.
    var chosen by remember(selector) { mutableStateOf(selector.episodes.toSet()) }
    // Held as a MutableState object rather than a delegated var so it can be handed to the chip
    // content, which writes the chosen quality into it.
    val quality = remember(selector) { mutableStateOf(selector.qualities.firstOrNull().orEmpty()) }
    // Dismissing and cancelling send OpenEpisodeSelector, the same event the open button sends;
    // the dialog keeps no open flag of its own.
    AlertDialog(
        onDismissRequest = { dispatch(DlEvent.OpenEpisodeSelector) },
        containerColor = BgElevated,
        title = { Text(selector.season, color = gold, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                val qualities = selector.qualities
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(qualities.size, QualityItemKey({ it }, qualities), QualityContentType(NullContentType, qualities)) {
                        Draw(SelectorQualityItemContent(qualities, quality), it)
                    }
                }
                // The episode list is capped at 280dp and scrolls inside the dialog.
                Column(Modifier.padding(top = 8.dp).height(280.dp).verticalScroll(rememberScrollState())) {
                    // Tapping the row and tapping its checkbox both flip this episode's membership
                    // in chosen.
                    selector.episodes.forEach { e ->
                        Row(Modifier.fillMaxWidth().clickable { chosen = if (e in chosen) chosen - e else chosen + e },
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = e in chosen, onCheckedChange = { chosen = if (it) chosen + e else chosen - e })
                            Text(stringResource(R.string.dl_episode_option, e), color = textPrimary)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = chosen.isNotEmpty() && quality.value.isNotEmpty(),
                onClick = { dispatch(DlEvent.VvSelectEpisodesClick(chosen.sorted(), quality.value)) }) {
                // The button is enabled only with at least one episode and a quality; episodes go
                // out sorted, so ticking 5, 2 and 9 sends [2, 5, 9].
                Text(stringResource(R.string.dl_download_selected, chosen.size), color = gold)
            }
        },
        dismissButton = { TextButton(onClick = { dispatch(DlEvent.OpenEpisodeSelector) }, content = ComposableSingletons.cancelButtonText) },
    )
}

/**
 * Two pills for the download servers; the one equal to selected is highlighted and a tap sends
 * SelectServer.
 */
@Composable
private fun ServerSection(selected: DownloadServers.Server, dispatch: (DlEvent) -> Unit) {
    Column {
        SectionTitle(stringResource(R.string.dl_via))
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillLabel(stringResource(R.string.dl_server1_name), selected == DownloadServers.Server.ONE,
                { dispatch(DlEvent.SelectServer(DownloadServers.Server.ONE)) })
            PillLabel(stringResource(R.string.dl_server2_name), selected == DownloadServers.Server.TWO,
                { dispatch(DlEvent.SelectServer(DownloadServers.Server.TWO)) })
        }
    }
}

/**
 * Each of the three buttons sends its own migration event; whether the card shows at all is
 * decided by showMigration in the state.
 */
@Composable
private fun MigrationCard(dispatch: (DlEvent) -> Unit) {
    Card {
        Text(stringResource(R.string.dl_migration_title), color = textPrimary, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.dl_migration_body), color = textMuted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { dispatch(DlEvent.MigrationCopy) }) { Text(stringResource(R.string.dl_migration_copy), color = gold) }
            TextButton(onClick = { dispatch(DlEvent.MigrationDelete) }) { Text(stringResource(R.string.dl_migration_delete), color = danger) }
            TextButton(onClick = { dispatch(DlEvent.MigrationLater) }) { Text(stringResource(R.string.dl_migration_later), color = textMuted) }
        }
    }
}

@Composable
private fun OptionRow(o: TorrentOptionUi, dispatch: (DlEvent) -> Unit) {
    Card(Modifier.clickable { dispatch(o.onClick) }) {
        Text(o.title, color = textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Joins the non-blank quality and size with seeds and peers when known, so "1080p", "2
        // GB", seeds 40 and peers null give "1080P · 2 GB · ▲ 40".
        val line = listOf(o.quality.uppercase(), o.size).filter { it.isNotBlank() } +
            listOfNotNull(o.seeds?.let { "▲ $it" }, o.peers?.let { "▼ $it" })
        // With nothing known the line is left out.
        if (line.isNotEmpty()) Text(line.joinToString(" · "), color = textMuted, fontSize = 12.sp)
    }
}

/**
 * The caller's modifier comes first in the chain, so a clickable passed in covers the whole card
 * frame.
 */
@Composable
private fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bgCard)
            .border(1.dp, glassStroke, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/**
 * Bold 17sp heading used for section, picker and history titles.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)

/**
 * The when is an expression with no else, so every StatusColor value must be mapped here.
 */
private fun colorOf(c: TorrentCardUi.StatusColor) = when (c) {
    TorrentCardUi.StatusColor.PRIMARY -> textPrimary
    TorrentCardUi.StatusColor.MUTED -> textMuted
    TorrentCardUi.StatusColor.ACCENT -> gold
    TorrentCardUi.StatusColor.DANGER -> danger
    TorrentCardUi.StatusColor.SUCCESS -> success
}

/** Title, status, progress and the buttons shared by torrent and Server 1 cards. */
@Composable
private fun CardTop(title: String, meta: String?, spinner: Boolean, status: String, color: TorrentCardUi.StatusColor,
                    showProgress: Boolean, progress: Int, stats: String?, menu: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = textPrimary, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (spinner) CircularProgressIndicator(Modifier.size(18.dp), color = gold, strokeWidth = 2.dp)
        // menu draws at the end of the title row after the spinner and defaults to nothing.
        menu()
    }
    meta?.let { Text(it, color = textMuted, fontSize = 12.sp) }
    Text(status, color = colorOf(color), fontSize = 13.sp)
    // progress is divided by 100 for the bar, so 45 fills it to 0.45; meta and stats lines are
    // skipped when null.
    if (showProgress) LinearProgressIndicator(progress = { progress / 100f }, Modifier.fillMaxWidth(), color = gold, trackColor = glassSurfaceSoft)
    stats?.let { Text(it, color = textMuted, fontSize = 12.sp) }
}

/**
 * Play comes first and shows only when both label and action exist; pause and cancel show with a
 * label alone and do nothing on tap when their action is null.
 */
@Composable
private fun Buttons(pauseLabel: String?, pauseEnabled: Boolean, pauseAction: DlEvent?, cancelLabel: String?, cancelAction: DlEvent?,
                    playLabel: String?, playAction: DlEvent?, dispatch: (DlEvent) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (playLabel != null && playAction != null) {
            Button(onClick = { dispatch(playAction) }, colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg)) { Text(playLabel) }
        }
        if (pauseLabel != null) {
            OutlinedButton(onClick = { pauseAction?.let(dispatch) }, enabled = pauseEnabled) { Text(pauseLabel, color = textPrimary) }
        }
        if (cancelLabel != null) TextButton(onClick = { cancelAction?.let(dispatch) }) { Text(cancelLabel, color = textMuted) }
    }
}

/**
 * Entries with a null action are left out, so callers pass a nullable action to hide an item;
 * choosing an entry closes the menu before running it.
 */
@Composable
private fun Menu(vararg entries: Pair<@Composable () -> Unit, (() -> Unit)?>) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Rounded.MoreVert, stringResource(R.string.dl_file_options), tint = textMuted) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            entries.forEach { (label, action) ->
                if (action != null) DropdownMenuItem(text = label, onClick = { open = false; action() })
            }
        }
    }
}

@Composable
fun TorrentCard(item: TorrentCardUi, dispatch: (DlEvent) -> Unit, modifier: Modifier = Modifier) {
    Card(modifier) {
        CardTop(item.title, item.meta, item.showSpinner, item.status, item.statusColor, item.showProgress, item.progress, item.stats) {
            // The overflow menu exists only when play is shown; its play entry is hidden without a
            // playAction, and view files switches to the local tab.
            if (item.showPlay) Menu(
                ComposableSingletons.playDownloadItem to item.playAction?.let { { dispatch(it) } },
                ComposableSingletons.viewFilesMenuItem to { dispatch(DlEvent.TabSelected(DlTab.LOCAL)) },
            )
        }
        // The file picker lists the torrent's files with checkboxes; a tap toggles one file by
        // index, and the select-all and confirm buttons send the actions the item supplies.
        if (item.showFileSection) {
            Text(item.fileSelectHeader, color = textPrimary, fontSize = 13.sp)
            item.fileSelectRows.forEach { f ->
                // A long press ticks this file and every one after it.
                Row(Modifier.combinedClickable(onLongClick = { dispatch(DlEvent.SelectFilesFrom(item.magnet, f.index)) }) {
                    dispatch(DlEvent.ToggleFile(item.magnet, f.index))
                }, verticalAlignment = Alignment.CenterVertically) {
                    // Sends the same ToggleFile as tapping the row and ignores the new checked
                    // value; the ticked state comes back through the item.
                    Checkbox(checked = f.checked, onCheckedChange = { dispatch(DlEvent.ToggleFile(item.magnet, f.index)) })
                    Column(Modifier.weight(1f)) {
                        Text(f.name, color = textPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(f.size, color = textMuted, fontSize = 11.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item.selectAllLabel?.let { l -> TextButton(onClick = { item.selectAllAction?.let(dispatch) }) { Text(l, color = gold) } }
                item.confirmLabel?.let { l ->
                    Button(onClick = { item.confirmAction?.let(dispatch) }, enabled = item.confirmEnabled,
                        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bg)) { Text(l) }
                }
            }
        }
        // One progress row per entry of fileProgressRows, drawn whether or not the file picker is
        // shown.
        item.fileProgressRows.forEach { FileRow(it, dispatch) }
        if (item.showButtons) {
            // The bottom Play button uses the same playAction as the menu entry and shows only
            // with showPlay.
            Buttons(item.pauseLabel, item.pauseEnabled, item.pauseAction, item.cancelLabel, item.cancelAction,
                if (item.showPlay) stringResource(R.string.dl_play) else null, item.playAction, dispatch)
        }
    }
}

@Composable
private fun FileRow(f: FileProgressUi, dispatch: (DlEvent) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(glassSurfaceSoft).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            f.badge?.let { Text(it, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp)) }
            Text(f.name, Modifier.weight(1f), color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The menu label follows the action: a ResumeFile action shows resume, and anything
            // else, null included, shows pause.
            val pauseRes = if (f.pauseResumeAction is DlEvent.ResumeFile) R.string.dl_menu_resume else R.string.dl_menu_pause
            val pauseText: @Composable () -> Unit = { Text(stringResource(pauseRes)) }
            if (f.showMenu) Menu(
                ComposableSingletons.playMenuItem to f.playAction?.let { { dispatch(it) } },
                pauseText to f.pauseResumeAction?.let { { dispatch(it) } },
                ComposableSingletons.deleteMenuItem to f.deleteAction?.let { { dispatch(it) } },
            )
        }
        // Reads as state · percent% · done / total, gold while the file is active.
        Text("${f.state} · ${f.percent}% · ${f.doneSize} / ${f.totalSize}", color = if (f.active) gold else textMuted, fontSize = 12.sp)
        // percent is divided by 100 for the bar, so 37 fills it to 0.37.
        LinearProgressIndicator(progress = { f.percent / 100f }, Modifier.fillMaxWidth(), color = gold, trackColor = glassSurfaceSoft)
        if (f.showSpeedLine) Text(f.speedLine, color = textMuted, fontSize = 11.sp)
    }
}

@Composable
fun VvCard(item: VvCardUi, dispatch: (DlEvent) -> Unit, modifier: Modifier = Modifier) {
    Card(modifier) {
        CardTop(item.title, item.meta, item.showSpinner, item.status, item.statusColor, item.showProgress, item.progress, item.stats)
        if (item.showButtons || item.showPlay) {
            // takeIf hides pause and cancel unless showButtons, and play unless showPlay, so
            // either flag alone shows only its own buttons.
            Buttons(item.pauseLabel.takeIf { item.showButtons }, item.pauseEnabled, item.pauseAction,
                item.cancelLabel.takeIf { item.showButtons }, item.cancelAction, item.playLabel.takeIf { item.showPlay }, item.playAction, dispatch)
        }
    }
}

@Composable
fun PackCard(item: PackCardUi, dispatch: (DlEvent) -> Unit, modifier: Modifier = Modifier) {
    Card(modifier) {
        // Tapping the header sends PackClick with the pack title.
        Row(Modifier.clickable { dispatch(DlEvent.PackClick(item.title)) }, verticalAlignment = Alignment.CenterVertically) {
            Thumb(item.thumbPath, item.thumbSize)
            Column(Modifier.padding(start = 12.dp)) {
                Text(item.title, color = textPrimary, fontWeight = FontWeight.Bold)
                Text(item.meta, color = textMuted, fontSize = 12.sp)
            }
        }
        // paths.drop(i) sends the tapped episode and every one after it, so tapping the second of
        // four sends paths two to four.
        val paths = item.episodes.map { it.path }
        item.episodes.forEachIndexed { i, e ->
            Row(Modifier.fillMaxWidth().clickable { dispatch(DlEvent.PackPlay(e.path, e.label, paths.drop(i))) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(e.label, Modifier.weight(1f), color = textPrimary, fontSize = 13.sp)
                // The watched percentage appears only when it is above zero.
                if (e.watched > 0) Text(stringResource(R.string.dl_watched_pct, e.watched), color = gold, fontSize = 11.sp)
                Text(e.size, Modifier.padding(horizontal = 8.dp), color = textMuted, fontSize = 11.sp)
                // A row tap sends PackPlay while the menu's play sends EpisodePlay, both with the
                // same remaining paths; delete carries magnet, file index, name and path.
                Menu(
                    ComposableSingletons.playMenuItem to { dispatch(DlEvent.EpisodePlay(e.path, e.label, paths.drop(i))) },
                    ComposableSingletons.deleteMenuItem to { dispatch(DlEvent.EpisodeDelete(e.magnet, e.fileIndex, e.fileName, e.path)) },
                )
            }
        }
    }
}

/**
 * A tap sends the row's uri string and title; the delete icon sends LocalDelete, which
 * DownloadRoute also turns into a confirmation.
 */
@Composable
fun LocalRow(item: LocalRowUi, dispatch: (DlEvent) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard)
            .clickable { dispatch(DlEvent.LocalClick(item.uriString, item.title)) }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(item.thumbPath, item.thumbSize)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(item.title, color = textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.meta, color = textMuted, fontSize = 12.sp)
        }
        IconButton(onClick = { dispatch(DlEvent.LocalDelete(item.key, item.title)) }) {
            Icon(Icons.Rounded.Delete, stringResource(R.string.dl_delete), tint = textMuted)
        }
    }
}

/**
 * Takes a plain onClick rather than dispatch, leaving the choice of event to the caller.
 */
@Composable
fun HistoryCard(item: HistoryCardUi, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(item.thumbPath, item.thumbSize)
        Column(Modifier.padding(start = 12.dp)) {
            Text(item.title, color = textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.duration, color = textMuted, fontSize = 12.sp)
        }
    }
}

/** A video's first frame from the thumbnail cache, or a plain tile while there is none. */
@Composable
private fun Thumb(path: String?, size: Long) {
    val context = LocalContext.current
    // produceState starts at null and restarts the load when path or size changes, so the plain
    // tile shows until a bitmap arrives; a null or empty path never loads.
    val bitmap by produceState<Bitmap?>(null, path, size) {
        value = path?.takeIf { it.isNotEmpty() }?.let { VideoThumbnails.bitmapFor(context, it, size) }
    }
    // The same 72 by 44dp rounded modifier serves both the image and the empty tile, so rows keep
    // their size either way.
    val shape = Modifier.size(72.dp, 44.dp).clip(RoundedCornerShape(8.dp)).background(glassSurfaceSoft)
    // Crop fills the tile without stretching the frame.
    bitmap?.let { Image(it.asImageBitmap(), null, shape, contentScale = ContentScale.Crop) } ?: Box(shape)
}

/**
 * Puts onClick before modifier, unlike Pill, so callers can pass the handler positionally after
 * selected.
 */
@Composable
fun PillLabel(text: String, selected: Boolean = false, onClick: () -> Unit, modifier: Modifier = Modifier) =
    Pill(text, selected, modifier, onClick)

/**
 * Full-width muted message with vertical padding, used for the empty-state texts on this screen.
 */
@Composable
fun EmptyLine(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = textMuted, style = MaterialTheme.typography.bodyMedium)
}

/**
 * A bold title over a muted body, with 12dp below so several sections can be stacked.
 */
@Composable
fun TutorialSection(title: String, body: String) {
    Column(Modifier.padding(bottom = 12.dp)) {
        Text(title, color = textPrimary, fontWeight = FontWeight.Bold)
        Text(body, color = textMuted, fontSize = 13.sp)
    }
}
