package com.valronia

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valronia.home.HomePreload
import com.valronia.ui.theme.ValroniaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows [SplashScreen] while the home catalogue is pre-fetched, then opens [MainActivity].
 */
class SplashActivity : AppCompatActivity() {

    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContent {
            ValroniaTheme {
                SplashScreen(onOpenHome = ::openHome)
            }
        }

        // Fetching overlaps the splash, and openHome does not wait for it to finish.
        preloadHome()
    }

    // Fetches the home catalogue rows in parallel while the splash plays and stores them in HomePreload.
    private fun preloadHome() {
        lifecycleScope.launch {
            runCatching {
                val hero = withContext(Dispatchers.IO) {
                    // If any request throws, coroutineScope cancels the others and the error
                    // reaches runCatching, so a partial catalogue is never stored.
                    coroutineScope {
                        // Each row keeps at most ten items; shorter lists pass through unchanged.
                        val trending = async { Repository.getTrendingMovies().take(10) }
                        val airing = async { Repository.getAiringTodayTV().take(10) }
                        val anime = async { Repository.getAnimeList().take(10) }
                        val kdrama = async { Repository.getKDramaSeries().take(10) }
                        HomePreload.Catalogue(
                            trending = trending.await(),
                            airingTv = airing.await(),
                            anime = anime.await(),
                            kdrama = kdrama.await(),
                        )
                    }
                }
                // Runs only after all four rows arrive; if the activity is destroyed first,
                // lifecycleScope cancellation skips it.
                HomePreload.store(hero)
            }
            // Failures are ignored.
        }
    }

    /** Idempotent: MainActivity is started at most once. */
    private fun openHome() {
        if (navigated || isFinishing) return
        navigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
