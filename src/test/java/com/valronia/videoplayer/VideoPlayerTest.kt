/*
 * Robolectric tests that drive PlayerActivity through its Compose controls and surface gestures,
 * reading the shown time from the node tagged player_time. Each test calls VideoPlayer.play before
 * open(), because open() launches the Intent that call started. Playback time moves only when
 * play() advances the main looper's clock, which runs the MediaPlayer's 250 ms ticks, so pausing
 * keeps the time fixed for exact assertions. The first test also checks that closing stores the
 * position in PlaybackHistory and that reopening shows it again; the second checks that a queue
 * moves on to its next file.
 */
package com.valronia.videoplayer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes decorView.draw paint real pixels, which the screenshot at the end of
 * the first test saves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoPlayerTest {

    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds and
     * drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A clip the libVLC stand-in plays for [seconds]. */
    private fun clip(name: String, seconds: Int) = File(app.filesDir, name).apply { writeBytes(ByteArray(seconds * 8 * 1024)) }

    /**
     * nextStartedActivity takes the next Intent recorded as started on the application, so
     * VideoPlayer.play must have run first.
     */
    private fun open(): ActivityScenario<PlayerActivity> = ActivityScenario.launch(shadowOf(app).nextStartedActivity)

    /**
     * Joins the node's text entries with commas; the time label is expected as a single entry such
     * as 00:10 / 01:00.
     */
    private fun shownTime() = compose.onNodeWithTag("player_time").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    private fun play(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    @Test
    fun controlsAndGesturesMoveThePositionWhichIsKeptForNextTime() {
        // Sixty seconds is 60 × 8192 bytes, which MediaPlayer's BYTES_PER_SECOND turns into a
        // length of 60000 ms, shown as 01:00.
        val uri = Uri.fromFile(clip("clip.mp4", 60))
        VideoPlayer.play(app, uri, "Clip")
        val player = open()
        compose.onNodeWithContentDescription("Pause").performClick()
        assertEquals("00:00 / 01:00", shownTime())
        compose.onNodeWithContentDescription("Forward 10s").performClick()
        assertEquals("00:10 / 01:00", shownTime())
        // A double tap at 90% of the width, on the right side, moves forward another 10 s, from
        // 00:10 to 00:20.
        compose.onNodeWithTag("player_surface").performTouchInput { doubleClick(percentOffset(0.9f, 0.3f)) }
        compose.waitForIdle()
        assertEquals("00:20 / 01:00", shownTime())
        // Locked, a drag leaves the position; unlocked, it seeks. Each drag ends past the edge, so
        // that it never counts as a tap.
        val drag: TouchInjectionScope.() -> Unit = { swipe(percentOffset(0.95f, 0.3f), percentOffset(1.05f, 0.3f)) }
        compose.onNodeWithContentDescription("Lock").performClick()
        compose.onNodeWithTag("player_surface").performTouchInput(drag)
        compose.onNodeWithContentDescription("Unlock").performClick()
        assertEquals("00:20 / 01:00", shownTime())
        compose.onNodeWithTag("player_surface").performTouchInput(drag)
        // Zero-padded times of equal length compare as text in time order, so this checks that the
        // unlocked drag seeked forward.
        assertTrue(shownTime() > "00:20 / 01:00")
        compose.onNodeWithContentDescription("Play").performClick()
        // Two seconds of looper time run eight 250 ms ticks.
        play(2)
        compose.onNodeWithContentDescription("Pause").performClick()
        val shown = shownTime()
        assertTrue(shown > "00:20 / 01:00")

        File("target/screenshots").mkdirs()
        player.onActivity { activity ->
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/screenshots/player.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        player.close()
        val saved = PlaybackHistory.getRecord(app, uri.toString())!!.positionMs
        // The stored milliseconds, for example 24500, format as 00:24 to match the shown minutes
        // and seconds; this format holds only below one minute.
        assertEquals(shown.substringBefore(" /"), "00:%02d".format(saved / 1000))

        VideoPlayer.play(app, uri, "Clip")
        open()
        assertEquals(shown, shownTime())
    }

    @Test
    fun queueGoesOnToTheNextFile() {
        val first = Uri.fromFile(clip("Show.S01E01.mkv", 2)).toString()
        val second = Uri.fromFile(clip("Show.S01E02.mkv", 2)).toString()
        VideoPlayer.play(app, first, "Show S01E01", listOf(first, second))
        open()
        // Three seconds run past the end of the 2 s first clip.
        play(3)
        compose.onNodeWithText("Next video").performClick()
        compose.onNodeWithText("Show.S01E02").assertExists()
        play(1)
        // The 2 s second clip, one second in, shows that the queue switched files and restarted at
        // zero.
        assertEquals("00:01 / 00:02", shownTime())
    }
}
