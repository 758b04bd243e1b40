package com.valronia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.valronia.home.HomePreload
import com.valronia.ui.theme.ValroniaTheme
import com.valronia.ui.theme.gold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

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
                SplashScreen(onFinished = ::openHome)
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
                            tv = airing.await(),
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

/**
 * Pantalla de carga (splash) inspirada en el estilo Nothing.
 *
 * "nothing" aparece letra por letra (efecto máquina de escribir), seguido de
 * "Movies Store" dorado. Pasados 3 segundos desvanece toda la pantalla
 * (crossfade) y ejecuta [onFinished] para pasar al contenido real.
 */
@Composable
fun SplashScreen(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val nothingWord = stringResource(R.string.splash_nothing)
    val moviesWord = stringResource(R.string.splash_movies)
    // The timer effect below is keyed on Unit and never restarts, so it reads onFinished through
    // this state to call the lambda from the latest recomposition, not the first one.
    val onFinishedState = rememberUpdatedState(onFinished)

    var letters by remember { mutableIntStateOf(0) }
    var exiting by remember { mutableStateOf(false) }
    // Sugerencias de lectura que rotan mientras carga (cargadas desde
    // assets/server1_tips.json). `null` hasta que se lean; si falla la carga
    // queda `null` y el bloque simplemente no se muestra.
    val tip = rememberTipRotation()

    // Escritura progresiva de "nothing".
    LaunchedEffect(Unit) {
        // Each letter takes 130 ms, so a word of n letters takes n × 130 ms, e.g. 7 letters take
        // 910 ms. An empty word skips the loop, letters stays 0, and "Movies Store" fades in at
        // once because 0 >= 0.
        for (i in 1..nothingWord.length) {
            delay(130)
            letters = i
        }
    }

    // "Movies Store" aparece al terminar "nothing".
    val moviesAlpha by animateFloatAsState(
        targetValue = if (letters >= nothingWord.length) 1f else 0f,
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "moviesAlpha",
    )

    // Desvanecimiento de salida de toda la pantalla.
    val exitAlpha by animateFloatAsState(
        targetValue = if (exiting) 0f else 1f,
        animationSpec = tween(450, easing = FastOutSlowInEasing),
        label = "exitAlpha",
    )

    LaunchedEffect(Unit) {
        delay(3000)
        exiting = true
        // The 500 ms wait outlasts the 450 ms exit tween, so the screen is fully transparent
        // before onFinished runs. The whole splash lasts about 3.5 s.
        delay(500) // margen para que termine el fade-out antes de cerrar
        onFinishedState.value()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .graphicsLayer { alpha = exitAlpha },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = nothingWord.take(letters),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 6.sp,
                ),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = moviesWord,
                modifier = Modifier.graphicsLayer { alpha = moviesAlpha },
                style = TextStyle(
                    color = gold,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 14.sp,
                ),
                textAlign = TextAlign.Center,
            )
        }

        // Sugerencia de lectura rotando mientras carga. Se alinea en la parte
        // inferior para no chocar con el logo central. Solo se muestra si hay
        // algún tip cargado.
        tip?.let {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.splash_tip_header),
                    style = TextStyle(
                        color = gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // Rotación sin transición explícita (corte directo al siguiente
                // tip).
                Text(
                    text = it,
                    style = TextStyle(
                        color = Color(0xFFB8B8B8),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Carga los tips una sola vez (en background) y luego los rota en un bucle
 * mientras corre el splash. Devuelve el tip actual o `null` si aún no hay.
 *
 * Un efecto para la lectura de disco y otro para el ciclo de rotación. La
 * rotación usa la lista como clave para reiniciarse si cambia.
 */
@Composable
private fun rememberTipRotation(): String? {
    val context = LocalContext.current
    var tips by remember { mutableStateOf<List<String>>(emptyList()) }
    var index by remember { mutableIntStateOf(0) }

    // Lectura única de los tips desde assets.
    LaunchedEffect(Unit) {
        // The asset read and parse run on the IO dispatcher so they stay off the main thread.
        tips = withContext(Dispatchers.IO) { loadTips(context) }
    }

    // Bucle de rotación. Solo avanza si hay más de un tip para mostrar.
    LaunchedEffect(tips) {
        // The size is checked again on every pass. With one tip the loop never runs and index 0
        // shows that tip. When the list is replaced, the effect restarts because it is keyed on
        // tips.
        while (tips.size > 1) {
            delay(2_500)
            // The modulo wraps the index, e.g. with 3 tips it goes 0, 1, 2, 0.
            index = (index + 1) % tips.size
        }
    }

    // This returns null while tips is empty, during loading or after a failed read, so the caller
    // hides the tip block.
    return tips.getOrNull(index)
}

/**
 * Lee `assets/server1_tips.json` y devuelve la lista de tips como strings.
 * Ante cualquier problema (archivo ausente, JSON mal formado) devuelve lista
 * vacía, de modo que el splash nunca se bloquea por los tips.
 */
private fun loadTips(context: Context): List<String> = runCatching {
    val raw = context.assets.open("server1_tips.json")
        .bufferedReader()
        .use { it.readText() }
    val array = JSONArray(raw)
    buildList {
        for (i in 0 until array.length()) {
            // optString gives an empty string when "tip" is missing, and blank entries are
            // skipped. If an element is not an object, getJSONObject throws and the whole list
            // becomes empty.
            val tip = array.getJSONObject(i).optString("tip")
            if (tip.isNotBlank()) add(tip)
        }
    }
}.getOrDefault(emptyList())
