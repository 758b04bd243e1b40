package com.valronia

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inspector.WindowInspector
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valronia.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start command's host (tools/start.sh, README): starts the stand-in servers, launches the app from its
 * launcher activity, saves target/screenshots/start.png, then takes commands on standard input.
 * Not a test: surefire leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRunner {

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The app's activities, the top one last. */
    private val activities = mutableListOf<Pair<ActivityScenario<Activity>, Activity>>()
    private val top: Activity? get() = activities.lastOrNull()?.second
    private var toasts = 0

    /**
     * Lets [ms] pass on the app's clocks and in real time (network answers come in real time), turning
     * the main looper and running the services the app starts, as Android would.
     */
    private fun settle(ms: Long = 500) {
        compose.mainClock.advanceTimeBy(ms)
        val end = System.currentTimeMillis() + ms
        do {
            Host.runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        // The app's own activities it starts are brought up; what another app would open is named.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName != app.packageName) { println("opens ${intent.dataString ?: intent}"); continue }
            val scenario = ActivityScenario.launch<Activity>(intent)
            scenario.onActivity { activities += scenario to it }
        }
        // A finished activity is destroyed, which shows the one beneath.
        activities.filter { it.second.isFinishing }.forEach { runCatching { it.first.close() }; activities.remove(it) }
        compose.waitForIdle()
    }

    /** The top activity's windows: its own, then its dialogs and popups, topmost last. */
    private fun windows(): List<View> {
        val window = top?.window ?: return emptyList()
        return WindowInspector.getGlobalWindowViews().filter { root ->
            val token = (root.layoutParams as? WindowManager.LayoutParams)?.token
            root.isShown && token != null && (token === window.attributes.token || token === window.decorView.windowToken)
        }
    }

    /** The Compose nodes that [matcher] finds in [window]. */
    private fun nodes(matcher: SemanticsMatcher, window: View): List<SemanticsNodeInteraction> {
        val all = compose.onAllNodes(matcher)
        val found = all.found()
        return found.indices.filter { (found[it].root as? ViewRootForTest)?.view?.rootView === window }.map { all[it] }
    }

    /** The nodes, none where no screen is Compose. */
    private fun SemanticsNodeInteractionCollection.found() = runCatching { fetchSemanticsNodes() }.getOrDefault(emptyList())

    /** The shown views of [window] that [match] accepts, in drawing order. */
    private fun views(window: View, match: (View) -> Boolean): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (v.isShown && match(v)) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window)
        return out
    }

    private fun shot(name: String) {
        val view = top?.window?.decorView ?: return
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screenshots/$name.png")
    }

    private fun texts(): List<String> = windows().flatMap { window ->
        views(window) { it is TextView && it.text.isNotBlank() }.map { (it as TextView).text.toString() } +
            nodes(hasText("", substring = true), window).flatMap { node ->
                node.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            }
    }

    /** Taps what shows [label] as its text or description, if anything does. Only the topmost window takes taps. */
    private fun tap(label: String): Boolean {
        val matcher = hasText(label) or hasContentDescription(label)
        // A text in a lazy list may first need composing, by scrolling the list to it.
        val scrollables = compose.onAllNodes(hasScrollAction())
        for (i in scrollables.found().indices.reversed()) {
            if (compose.onAllNodes(matcher).found().isNotEmpty()) break
            runCatching { scrollables[i].performScrollToNode(matcher) }
        }
        val window = windows().lastOrNull()
        val node = window?.let { nodes(matcher, it).firstOrNull() }
        if (node != null) {
            // A composed node may still lie outside the window.
            runCatching { node.performScrollTo() }
            node.performClick()
            return true
        }
        val view = window?.let { views(it) { v -> (v is TextView && v.text.toString() == label) || v.contentDescription?.toString() == label } }
            ?.firstOrNull() ?: return false
        val row = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
        if (row != null) {
            // A list's row is picked as Android's list picks it.
            val list = row.parent as AdapterView<*>
            val position = list.getPositionForView(row)
            list.performItemClick(row, position, list.getItemIdAtPosition(position))
        } else {
            // A label's tap goes to the view that takes it, such as a bottom navigation item.
            (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
        }
        return true
    }

    /** Types [text] into the topmost window's field, replacing what it held. */
    private fun type(text: String) {
        val window = windows().lastOrNull() ?: return
        nodes(hasSetTextAction(), window).firstOrNull()?.let { it.performTextReplacement(text); return }
        (views(window) { it is EditText }.firstOrNull() as? EditText)?.setText(text) ?: println("no text field on screen")
    }

    /** Back, as the system's back key: to the topmost window, a dialog or the activity. */
    private fun back() {
        val window = windows().lastOrNull() ?: return
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun run() {
        StubServer.start()
        try {
            val launcher = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            launcher.onActivity { activities += launcher to it }
            settle(4_000)
            settle()
            shot("start")
            println("Commands: texts | tap <text> | type <text> | back | wait <seconds> | shot <name> | quit")
            while (true) {
                val line = readLine()?.trim() ?: break
                val arg = line.substringAfter(' ', "")
                // A command that fails says so, and the run goes on.
                runCatching { when (line.substringBefore(' ')) {
                    "texts" -> { settle(); texts().forEach(::println) }
                    "tap" -> {
                        // What comes with a network answer, such as a button, is waited for a while.
                        val deadline = System.currentTimeMillis() + 5_000
                        while (!tap(arg)) {
                            if (System.currentTimeMillis() > deadline) { println("no \"$arg\" on screen"); break }
                            settle(250)
                        }
                    }
                    "type" -> { settle(); type(arg) }
                    "back" -> back()
                    "wait" -> settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "shot" -> shot(arg.ifBlank { "screen" })
                    "quit" -> return
                    else -> println("?")
                } }.onFailure { println("failed: $it") }
                settle()
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount()
                    println("toast: ${ShadowToast.getTextOfLatestToast()}")
                }
            }
        } finally {
            StubServer.stop()
        }
    }
}
