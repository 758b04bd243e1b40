/*
 * Shows the downloads screen as Compose content inside a fragment, backed by a view model scoped
 * to this fragment. Once the view exists, the view model is started from the navigation arguments.
 * Each resume asks it to reload history. Effects emitted by the composable route come back through
 * handleEffect, which turns them into navigation, playback, toasts or an external URL.
 */
package com.valronia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.valronia.downloads.DlEffect
import com.valronia.downloads.DlEvent
import com.valronia.downloads.DownloadRoute
import com.valronia.downloads.DownloadViewModel
import com.valronia.ui.theme.ValroniaTheme
import com.valronia.videoplayer.VideoPlayer

class DownloadFragment : Fragment() {

    /**
     * Lazy, so ViewModelProvider is first reached from onCreateView, once the fragment is
     * attached.
     */
    private val viewModel: DownloadViewModel by lazy {
        ViewModelProvider(this)[DownloadViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties the composition to the fragment's view lifecycle, not the fragment's own, so it is
        // disposed each time the view is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            ValroniaTheme { DownloadRoute(viewModel = viewModel, onEffect = ::handleEffect) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If arguments exist but a key is absent, getInt gives 0 and getBoolean false, so the -1
        // defaults apply only when there are no arguments at all.
        viewModel.start(
            title = arguments?.getString("title") ?: "",
            torrentsJson = arguments?.getString("torrentsJson") ?: "[]",
            batch = arguments?.getBoolean("batch") ?: false,
            type = arguments?.getString("type") ?: "",
            mediaId = arguments?.getInt("mediaId") ?: 0,
            imdbId = arguments?.getString("imdbId") ?: "",
            season = arguments?.getInt("season") ?: -1,
            episode = arguments?.getInt("episode") ?: -1,
        )
    }

    override fun onResume() {
        super.onResume()
        // Resuming, for example returning from the player, reloads the download history.
        viewModel.onEvent(DlEvent.RefreshHistory)
    }

    private fun handleEffect(effect: DlEffect) {
        // Effects can arrive after detachment, when requireContext and findNavController would
        // throw.
        if (!isAdded) return
        when (effect) {
            DlEffect.PopBack -> findNavController().popBackStack()
            is DlEffect.Play -> VideoPlayer.play(requireContext(), effect.uriString, effect.title, effect.queue)
            is DlEffect.Toast -> {
                val msg = getString(effect.res, *effect.args.toTypedArray())
                // Toasts with format arguments stay up longer. An empty list gives LENGTH_SHORT.
                val duration = if (effect.args.isNotEmpty()) Toast.LENGTH_LONG
                               else Toast.LENGTH_SHORT
                Toast.makeText(requireContext(), msg, duration).show()
            }
            is DlEffect.OpenUrl -> runCatching {
                // Any failure, such as no app handling the URL, is silently discarded.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)))
            }
            // Delete confirmations are not handled in this fragment.
            is DlEffect.ConfirmDeleteDownload -> Unit
            is DlEffect.ConfirmDeleteFile     -> Unit
        }
    }
}
