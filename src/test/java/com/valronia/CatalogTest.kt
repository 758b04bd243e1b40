/*
 * Opens MainActivity directly at a catalogue destination and checks what the stub catalogue fills
 * it with. On the movies tab it checks that search narrows the list and that a title's page opens;
 * on the anime and K-drama tabs it checks that their sections appear. open() marks a notice as
 * already shown in the app's preferences before it launches. Every wait goes through
 * Host.awaitText, which also scrolls the screen's list to the text.
 */
package com.valronia

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valronia.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The catalogue tabs of MainActivity's bottom bar, against the stub catalogue. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun awaitText(text: String) = Host.awaitText(compose, text)

    private fun open(destination: Int): ActivityScenario<MainActivity> {
        // The flag is stored before launch so that the K-drama notice does not appear over the
        // screen. commit() writes synchronously, so the launched activity reads the new value.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("kdrama_notice_shown", true).commit()
        return Host.launchAt(destination)
    }

    @Test
    fun moviesTabSearchesAndOpensATitle() {
        open(R.id.moviesFragment)
        awaitText("Desert Code")
        compose.onNode(hasSetTextAction()).performTextInput("orbit")
        // Lets 500 ms pass on both the main looper and the Compose clock, whichever one the
        // search's timing runs on, before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.mainClock.advanceTimeBy(500)
        awaitText("The Silent Orbit")
        // Desert Code must be gone from the list, which shows that the query filters the results
        // rather than only adding to them.
        assertEquals(0, compose.onAllNodes(hasText("Desert Code")).fetchSemanticsNodes().size)
        compose.onNodeWithText("The Silent Orbit").performClick()
        // The cast member's name appears only on the title's page, so it shows that the tap opened
        // that page.
        awaitText("Ada Vance")
    }

    @Test
    fun animeShowsMoviesAndSeries() {
        open(R.id.animeFragment)
        awaitText("Anime movies")
        awaitText("Sky Blade")
        awaitText("Anime series")
        awaitText("Spirit Rail")
    }

    @Test
    fun kDramaShowsSeriesAndMovies() {
        open(R.id.kdramaFragment)
        awaitText("Hanok Diaries")
        awaitText("Seoul Rain")
    }
}
