package com.valronia

import android.app.Application
import android.app.Service
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays Android's part for the app under Robolectric: runs the services it starts, turns the main looper. */
object Host {
    private var app: Application? = null
    private val services = HashMap<String, ServiceController<out Service>>()

    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        val current = ApplicationProvider.getApplicationContext<Application>()
        if (current !== app) { app = current; services.clear() }
        while (true) {
            val intent = shadowOf(current).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    fun await(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Waits until [text] is on screen, scrolling the screen's list to it when it lies further down. */
    fun awaitText(compose: ComposeTestRule, text: String) = await(text) {
        compose.waitForIdle()
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each test is a new process of the app. The factory Android keeps once per process would
     * otherwise hand an earlier test's Application to this test's AndroidViewModels.
     */
    fun newProcess() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)

    /**
     * Ends what a test downloaded: the app's records and the engine's torrents with their files.
     * The engine's session lives as long as the JVM here, so a torrent left in it would be found
     * complete by the next test that asks for it.
     */
    fun dropDownloads() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        DownloadManager.getAll().forEach { DownloadManager.deleteDownload(app, it.magnet) }
        if (com.valronia.stubs.Seeder.error != null) return
        val engine = com.sydafen.torrentmanager.TorrentEngine.getInstance(app)
        await("engine emptied") {
            kotlinx.coroutines.runBlocking { engine.downloads.value.forEach { engine.remove(it.torrentId, true) } }
            engine.downloads.value.isEmpty()
        }
    }

    /** MainActivity, navigated to [destination] (a destination or an action id) as the app does. */
    fun launchAt(destination: Int, args: Bundle? = null): ActivityScenario<MainActivity> =
        newProcess().let { ActivityScenario.launch(MainActivity::class.java) }.onActivity {
            (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.navigate(destination, args)
        }
}
