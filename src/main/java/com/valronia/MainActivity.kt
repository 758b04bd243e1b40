/*
 * Shows the navigation host and binds the bottom bar to its controller, so each tab press
 * navigates there, while the network monitor runs only between onStart and onStop.
 */
package com.valronia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The app's one screen after the splash: the navigation graph above the bottom bar. */
class MainActivity : AppCompatActivity() {

    private val networkMonitor = NetworkMonitor(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The cast throws if nav_host_fragment is missing or is not a NavHostFragment.
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        findViewById<BottomNavigationView>(R.id.bottom_nav).setupWithNavController(host.navController)
    }

    override fun onStart() {
        super.onStart()
        networkMonitor.start()
    }

    override fun onStop() {
        // Stopped before super.onStop, mirroring the start after super.onStart.
        networkMonitor.stop()
        super.onStop()
    }
}
