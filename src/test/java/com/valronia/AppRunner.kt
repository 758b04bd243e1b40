package com.valronia

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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
    private var top: Activity? = null

    private fun settle(ms: Long = 500) {
        compose.mainClock.advanceTimeBy(ms)
        Host.await("idle", 10_000) { true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Activities the app starts are brought up, as Android would.
        shadowOf(app).nextStartedActivity?.let { intent ->
            ActivityScenario.launch<Activity>(intent).onActivity { top = it }
        }
        compose.waitForIdle()
    }

    private fun shot(name: String) {
        val view = top?.window?.decorView ?: return
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screenshots/$name.png")
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        top?.window?.decorView?.let(::walk)
        compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        }
        return out
    }

    @Test
    fun run() {
        StubServer.start()
        try {
            ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).onActivity { top = it }
            settle(4_000)
            settle()
            shot("start")
            println("Commands: texts | tap <text> | back | wait <seconds> | shot <name> | quit")
            while (true) {
                val line = readLine()?.trim() ?: break
                val arg = line.substringAfter(' ', "")
                when (line.substringBefore(' ')) {
                    "texts" -> texts().forEach(::println)
                    "tap" -> {
                        // A text in a lazy list may first need scrolling into view.
                        val scrollables = compose.onAllNodes(hasScrollAction())
                        for (i in scrollables.fetchSemanticsNodes().indices.reversed()) {
                            if (compose.onAllNodes(hasText(arg)).fetchSemanticsNodes().isNotEmpty()) break
                            runCatching { scrollables[i].performScrollToNode(hasText(arg)) }
                        }
                        val nodes = compose.onAllNodes(hasText(arg))
                        if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0].performClick()
                        else findView(arg)?.performClick() ?: println("no \"$arg\" on screen")
                    }
                    "back" -> (top as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
                    "wait" -> settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "shot" -> shot(arg.ifBlank { "screen" })
                    "quit" -> break
                    else -> println("?")
                }
                settle()
                ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
            }
        } finally {
            StubServer.stop()
        }
    }

    private fun findView(text: String): View? {
        fun walk(v: View): View? {
            // A label's tap goes to the view that takes it, such as a bottom navigation item.
            if (v is TextView && v.isShown && v.text.toString() == text) return generateSequence<View>(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        return top?.window?.decorView?.let(::walk)
    }
}
