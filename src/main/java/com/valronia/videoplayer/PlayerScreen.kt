/*
 * A full-screen video player built on LibVLC in Compose. One MediaPlayer, kept for the screen's
 * life, draws into a VLCVideoLayout. A DisposableEffect keyed on the current item loads that item,
 * turns player events into Compose state, resumes from PlaybackHistory and saves progress. The
 * controls, gestures, tracks panel and end dialog all read that state and change it. Moving the
 * queue index or bumping retry makes the effect load an item again.
 */
package com.valronia.videoplayer

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** The window's brightness as a 0..1 fraction; the system default counts as half. */
fun readBrightness(activity: Activity?): Float =
    activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f

/** Moves playback by [deltaMs], kept within the video. */
fun skip(mp: MediaPlayer, deltaMs: Long) {
    // The upper bound is the length floored at 0. With time 95,000, length 100,000 and a delta of
    // +10,000, playback lands at 100,000. With time 4,000 and a delta of -10,000, it lands at 0.
    mp.setTime((mp.time + deltaMs).coerceIn(0L, mp.length.coerceAtLeast(0L)))
}

/**
 * A selected row gets the glass background, gold text and a check icon. The label's weight(1f)
 * pushes the icon to the row's end.
 */
@Composable
fun TrackRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).background(if (selected) GlassRow else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (selected) Gold else TextPrimary, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Rounded.Check, null, tint = Gold)
    }
}

/**
 * Milliseconds are cut to whole seconds. 65,000 gives "01:05", and 3,725,000 gives s = 3725, shown
 * as "1:02:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

/**
 * Plays [queue] from [startUri]: the surface, the gestures of playerDragGestures and
 * playerTapGestures, the controls, the tracks panel and the end-of-video choices. It starts from the
 * position PlaybackHistory kept and saves it while playing and on leaving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(startUri: String, title: String, queue: List<String>, onBack: () -> Unit) {
    val context = LocalContext.current
    // When the context is not an Activity, activity is null.
    val activity = context as? Activity
    // These are remembered, so they live as long as the composition. The first DisposableEffect
    // releases them.
    val libVlc = remember { LibVLC(context, emptyList()) }
    val mp = remember { MediaPlayer(libVlc) }
    val videoLayout = remember { VLCVideoLayout(context) }
    val am = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Floored at 1, so a stream that reports 0 still gives a positive maximum.
    val maxVol = remember { am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    // When startUri is not in the queue, indexOf returns -1 and play starts from the queue's first
    // item.
    val index = remember { mutableIntStateOf(queue.indexOf(startUri).coerceAtLeast(0)) }
    // The fallback to startUri covers an index outside the queue, such as with an empty queue.
    val uri = queue.getOrElse(index.intValue) { startUri }
    // The given title belongs only to startUri. Other items show their file name without its
    // extension, so ".../clips/beach.mp4" gives "beach". When there is no path segment, the given
    // title is used.
    val itemTitle = if (uri == startUri) title else Uri.parse(uri).lastPathSegment?.substringBeforeLast('.') ?: title

    val posMs = remember { mutableLongStateOf(0L) }
    val lengthMs = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val locked = remember { mutableStateOf(false) }
    val panelOpen = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf(Panel.Audio) }
    val hud = remember { mutableStateOf<Hud?>(null) }
    val flash = remember { mutableStateOf<Flash?>(null) }
    // While a slider drag is in progress, the slider shows dragPos, and TimeChanged stops writing
    // posMs so the thumb does not jump back.
    val dragging = remember { mutableStateOf(false) }
    val dragPos = remember { mutableFloatStateOf(0f) }
    // The panel reads this value, so changing it recomposes the track list.
    val trackTick = remember { mutableIntStateOf(0) }
    // This counter is a key of the loading effect; raising it reloads the same uri.
    val retry = remember { mutableIntStateOf(0) }

    // The picture goes to the video view from the first playback until the screen is disposed.
    DisposableEffect(Unit) {
        // Attached once, before any media is set, so every item draws into the same layout.
        mp.attachViews(videoLayout, null, false, false)
        // Views are detached before the player is released, and the player is released before the
        // LibVLC instance it was built from.
        onDispose { mp.detachViews(); mp.release(); libVlc.release() }
    }
    // Changing uri or retry disposes the previous run, which pauses and saves the old item, then
    // loads the current one.
    DisposableEffect(uri, retry.intValue) {
        // Reads mp.time and mp.length at the moment of the call, not when the effect starts.
        fun save() = PlaybackHistory.saveProgress(context, uri, itemTitle, uri, mp.time, mp.length)
        // Clearing these hides the end dialog as soon as a reload starts.
        ended.value = false
        failed.value = false
        // This is local to each run, so it starts again at 0 for every load.
        var lastSaved = 0L
        mp.setEventListener { e ->
            when (e.type) {
                MediaPlayer.Event.TimeChanged -> {
                    if (!dragging.value) posMs.longValue = mp.time
                    // Saves at most once per 5 s of playback. With the first save at 5,000, the
                    // next comes when time reaches 10,000. After a backward seek the difference is
                    // negative, so nothing is saved until playback passes lastSaved + 5,000.
                    if (mp.time - lastSaved >= 5_000L) { lastSaved = mp.time; save() }
                }
                MediaPlayer.Event.LengthChanged -> lengthMs.longValue = mp.length
                MediaPlayer.Event.Playing -> playing.value = true
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> playing.value = false
                // The final position is saved at the end. An error sets failed but saves nothing.
                MediaPlayer.Event.EndReached -> { playing.value = false; ended.value = true; save() }
                MediaPlayer.Event.EncounteredError -> { playing.value = false; failed.value = true }
            }
        }
        mp.setMedia(Media(libVlc, Uri.parse(uri)))
        // A video watched to the end starts over; otherwise it goes on where it was left.
        PlaybackHistory.getRecord(context, uri)?.takeIf { !it.isFinished() }?.let { mp.setTime(it.positionMs) }
        // The slider starts from the player's current time rather than the previous item's
        // position.
        posMs.longValue = mp.time
        mp.play()
        val listener = ClearEventListener(mp)
        // Pausing first means the saved time is where playback stopped. The save also runs before
        // the listener is disposed.
        onDispose {
            mp.pause()
            save()
            listener.dispose()
        }
    }
    // A flash shows for a moment after each seek.
    LaunchedEffect(flash.value) { if (flash.value != null && !dragging.value) { delay(700); flash.value = null } }

    // Later children are drawn above earlier ones. The gesture layer sits over the video, and the
    // overlays and controls sit over the gestures.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory returns the remembered layout, so recomposition keeps the same view and the
        // attachment made above.
        AndroidView({ videoLayout }, Modifier.fillMaxSize())
        // Gestures over the whole surface. The drag handler reads lock and panel state when it
        // starts, so it restarts whenever either changes.
        Box(
            Modifier.fillMaxSize().testTag("player_surface")
                .pointerInput(Unit, playerTapGestures(locked, panelOpen, mp, flash, controlsVisible))
                .pointerInput(locked.value, panelOpen.value, playerDragGestures(locked, panelOpen, mp, activity, am, maxVol, hud, dragging, flash, posMs, dragPos)),
        )
        // A forward flash shows at the right edge and a backward one at the left.
        flash.value?.let { f ->
            Text(
                f.text, color = TextPrimary, fontSize = 22.sp,
                modifier = Modifier.align(if (f.forward) Alignment.CenterEnd else Alignment.CenterStart).padding(48.dp)
                    .background(GlassFill, RoundedCornerShape(12.dp)).padding(12.dp),
            )
        }
        // The level is shown as a whole percent, so 0.42 reads "42%".
        hud.value?.let { h ->
            Text(
                (if (h.isVolume) "Volume " else "Brightness ") + "${(h.level * 100).toInt()}%", color = TextPrimary,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp).background(GlassFill, RoundedCornerShape(12.dp)).padding(12.dp),
            )
        }
        // While locked, only the unlock button shows; taps on the controls are not possible.
        if (locked.value) {
            IconButton(onClick = { locked.value = false }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                Icon(Icons.Rounded.Lock, "Unlock", tint = Gold)
            }
        } else if (controlsVisible.value) {
            Row(Modifier.fillMaxWidth().align(Alignment.TopStart).background(GlassFill).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletons.backIcon)
                Text(itemTitle, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // This button opens the panel on the Subtitles tab.
                IconButton(onClick = { panel.value = Panel.Subtitles; panelOpen.value = true }) {
                    Icon(Icons.Rounded.Subtitles, "Tracks", tint = TextPrimary)
                }
                // Locking also closes the panel.
                IconButton(onClick = { locked.value = true; panelOpen.value = false }, content = ComposableSingletons.lockIcon)
            }
            Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Changing the index reloads through the keyed effect. The enabled bounds keep the
                // index within 0 until queue.size.
                IconButton(onClick = { index.intValue -= 1 }, enabled = index.intValue > 0, content = ComposableSingletons.previousIcon)
                IconButton(onClick = { skip(mp, -10_000L) }, content = ComposableSingletons.back10Icon)
                // The toggle asks the player whether it is playing, while the icon follows the
                // playing flag that the player's events set.
                IconButton(onClick = { if (mp.isPlaying) mp.pause() else mp.play() }, modifier = Modifier.size(64.dp)) {
                    Icon(
                        if (playing.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (playing.value) "Pause" else "Play", Modifier.size(48.dp), tint = Gold,
                    )
                }
                IconButton(onClick = { skip(mp, 10_000L) }, content = ComposableSingletons.forward10Icon)
                IconButton(onClick = { index.intValue += 1 }, enabled = index.intValue < queue.size - 1, content = ComposableSingletons.nextIcon)
            }
            Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(GlassFill).padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The value is clamped to the range. Before LengthChanged arrives, lengthMs is 0,
                // so the floor of 1 gives a range of 0f..1f and the value 0.
                Slider(
                    value = (if (dragging.value) dragPos.floatValue else posMs.longValue.toFloat()).coerceIn(0f, lengthMs.longValue.coerceAtLeast(1L).toFloat()),
                    onValueChange = { dragging.value = true; dragPos.floatValue = it },
                    onValueChangeFinished = { mp.setTime(dragPos.floatValue.toLong()); posMs.longValue = mp.time; dragging.value = false },
                    valueRange = 0f..lengthMs.longValue.coerceAtLeast(1L).toFloat(),
                    thumb = ComposableSingletons.sliderThumb,
                    colors = SliderDefaults.colors(activeTrackColor = Gold, inactiveTrackColor = GlassBorder),
                )
                Text(
                    "${clock(posMs.longValue)} / ${clock(lengthMs.longValue)}", color = TextSecondary,
                    modifier = Modifier.testTag("player_time"),
                )
            }
        }
        if (panelOpen.value) {
            // Tracks and the selection are read from the player on each composition. A null list
            // becomes empty.
            val tracks = (if (panel.value == Panel.Audio) mp.audioTracks else mp.spuTracks)?.toList().orEmpty()
            val selected = if (panel.value == Panel.Audio) mp.audioTrack else mp.spuTrack
            Column(
                Modifier.align(Alignment.CenterEnd).width(280.dp).padding(16.dp).background(PanelBg, RoundedCornerShape(16.dp))
                    .pointerInput(Unit, TapIgnoreHandler),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // There is one tab per Panel entry, labelled with its enum name. Tapping a tab
                    // switches the list between audio and subtitles.
                    Panel.entries.forEach { p ->
                        Text(
                            p.name, color = if (p == panel.value) Gold else TextSecondary,
                            modifier = Modifier.clickable { panel.value = p }.padding(16.dp),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { panelOpen.value = false }, content = ComposableSingletons.closeIcon)
                }
                // Reading trackTick here ties this part to it, so a change recomposes it and reads
                // the tracks and selection again.
                trackTick.intValue
                val content = TrackListItemContent(tracks, selected, panel.value == Panel.Audio, mp, trackTick)
                LazyColumn {
                    // Rows are keyed by track id.
                    items(tracks.size, TrackListKeyAt({ it.id }, tracks), TrackListContentTypeAt(TrackListNoContentType, tracks)) { i ->
                        content(this, i)
                    }
                }
            }
        }
        // Ended and failed share one dialog. When failed is set, its message wins.
        if (ended.value || failed.value) {
            Column(
                Modifier.align(Alignment.Center).background(PanelBg, RoundedCornerShape(16.dp)).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(if (failed.value) "This video can't be played" else "Finished", color = if (failed.value) Danger else TextPrimary)
                // Next video is offered only after a normal end, and not on the last item.
                if (ended.value && index.intValue < queue.size - 1) {
                    OutlinedButton(onClick = { index.intValue += 1 }, content = ComposableSingletons.nextVideoText)
                }
                // Raising retry reloads the same uri, and the loading effect clears ended and
                // failed.
                Button(
                    onClick = { retry.intValue += 1 }, colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color.Black),
                    content = ComposableSingletons.retryText,
                )
                OutlinedButton(onClick = onBack, content = ComposableSingletons.goBackText)
            }
        }
    }
}
