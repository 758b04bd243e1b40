/*
 * Hosts a Compose screen for one media entry and turns the one-off effects it emits into Android
 * actions. The fragment owns its MediaInfoViewModel, loads it from the navigation arguments once
 * the view exists, and passes handleEffect to MediaInfoRoute as the callback. Each effect becomes
 * a back-stack pop, a browser intent, navigation to another entry or to the download screen, an
 * embedded player launch, or a toast.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.sydafen.embedplayer.EmbedPlayer
import com.valronia.mediainfo.DownloadArgs
import com.valronia.mediainfo.MediaInfoEffect
import com.valronia.mediainfo.MediaInfoRoute
import com.valronia.mediainfo.MediaInfoViewModel
import com.valronia.ui.theme.ValroniaTheme

class MediaInfoFragment : Fragment() {

    /**
     * Scoped to this fragment, so the same instance survives configuration changes and is shared
     * by the Compose content and onViewCreated.
     */
    private val viewModel: MediaInfoViewModel by lazy {
        ViewModelProvider(this)[MediaInfoViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, so a view
            // destroyed while on the back stack releases its Compose state.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ValroniaTheme {
                    MediaInfoRoute(viewModel = viewModel, onEffect = ::handleEffect)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time the view is recreated, for example on return from the back stack. A
        // missing "id" gives 0 and a missing "type" gives "movie".
        viewModel.load(
            id = arguments?.getInt("id") ?: 0,
            type = arguments?.getString("type") ?: "movie"
        )
    }

    private fun handleEffect(effect: MediaInfoEffect) {
        // Effects can arrive after the fragment is detached, when findNavController and
        // requireContext would throw, so such effects are dropped.
        if (!isAdded) return
        when (effect) {
            MediaInfoEffect.PopBack -> {
                findNavController().popBackStack()
            }

            is MediaInfoEffect.OpenUrl ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)))

            is MediaInfoEffect.OpenDetail ->
                runCatching {
                    // Navigation failures here are ignored, so a repeated or stale OpenDetail
                    // cannot crash the screen.
                    findNavController().navigate(
                        R.id.action_mediaInfo_self,
                        bundleOf("id" to effect.id, "type" to effect.type, "title" to effect.title)
                    )
                }

            is MediaInfoEffect.Play ->
                EmbedPlayer.open(
                    requireContext(),
                    EmbedSources.url("vidsrc", effect.mediaType, effect.mediaId, effect.season, effect.episode),
                    effect.title
                )

            is MediaInfoEffect.OpenDownload -> navigateToDownload(effect.args)

            is MediaInfoEffect.ShowToast ->
                Toast.makeText(requireContext(), getString(effect.messageRes), Toast.LENGTH_LONG).show()
        }
    }

    private fun navigateToDownload(args: DownloadArgs) {
        val navController = findNavController()
        // Returns early when the current destination lacks this action, for example after a double
        // tap has already moved to the download screen, because navigate throws for an unknown
        // action.
        if (navController.currentDestination?.getAction(R.id.action_mediaInfo_to_download) == null) return
        // The bundle keys must match the argument names declared for the download destination.
        navController.navigate(
            R.id.action_mediaInfo_to_download,
            bundleOf(
                "title" to args.title,
                "torrentsJson" to args.torrentsJson,
                "batch" to args.batch,
                "debug" to "",
                "type" to args.type,
                "mediaId" to args.mediaId,
                "imdbId" to args.imdbId,
                "season" to args.season,
                "episode" to args.episode
            )
        )
    }
}
