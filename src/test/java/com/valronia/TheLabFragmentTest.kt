/*
 * Hosts TheLabFragment in a plain FragmentActivity and checks what it shows once its update check
 * and connection lookup are answered by the stub server. showLab must run first, because it sets
 * the activity whose application is later asked for started activities. awaitShown idles the main
 * looper in a loop until the given views are visible, and it fails after 30 seconds.
 */
package com.valronia

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valronia.stubs.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

/**
 * Hosts are marked down only before showLab, and serversUp clears them after each test.
 */
@RunWith(RobolectricTestRunner::class)
class TheLabFragmentTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }


    @After fun serversUp() = StubServer.down.clear()

    private lateinit var activity: FragmentActivity

    private fun showLab(): View {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TheLabFragment()
        // commitNow attaches the fragment synchronously, so requireView has a view to return.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun awaitShown(view: View, vararg ids: Int) {
        val deadline = System.currentTimeMillis() + 30_000
        // Loops until every given id is VISIBLE; an id missing from the layout throws a
        // NullPointerException instead of waiting.
        while (ids.any { view.findViewById<View>(it).visibility != View.VISIBLE }) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs work posted to the main thread, such as results from background loads, before
            // checking again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun showsNewVersionAndConnectionFromServers() {
        val lab = showLab()
        awaitShown(lab, R.id.version_text, R.id.ip_section)

        assertEquals("🚀 New version available: 1.2", lab.text(R.id.version_text))
        assertEquals("• Faster downloads\n• New manga reader", lab.text(R.id.notes_text))
        assertEquals(View.GONE, lab.findViewById<View>(R.id.version_progress).visibility)
        // The expected IP is read from the loopback address at run time rather than written out in
        // the test.
        assertEquals("IP: " + InetAddress.getLoopbackAddress().hostAddress, lab.text(R.id.ip_text))
        assertEquals("Location: Nairobi, Kenya", lab.text(R.id.location_text))
        assertEquals("ISP: Stub Networks", lab.text(R.id.isp_text))
        assertEquals("Tor Exit: No", lab.text(R.id.tor_text))
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.kenya_text).visibility)

        // Update opens the APK link with ACTION_VIEW, and Robolectric records that start for the
        // next line to read.
        lab.findViewById<Button>(R.id.update_button).performClick()
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example/valronia-1.2.apk", opened.dataString)
    }

    @Test
    fun feedDownSaysItCouldNotCheck() {
        // With the downloads host down, only version_text is awaited: it must show the failure
        // message while the update button and notes stay hidden.
        StubServer.down += "downloads.example"
        val lab = showLab()
        awaitShown(lab, R.id.version_text)

        assertEquals("Could not check for updates", lab.text(R.id.version_text))
        assertEquals(View.GONE, lab.findViewById<View>(R.id.update_button).visibility)
        assertEquals(View.GONE, lab.findViewById<View>(R.id.notes_text).visibility)
    }
}
