/*
 * Shows the catalog screen in TV mode as a Compose view and turns catalog effects into navigation.
 * The view model is created lazily on first use. onViewCreated starts it in TV mode with the
 * action id used to open details, and CatalogRoute reports effects back through handleEffect.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.valronia.catalog.CatalogEffect
import com.valronia.catalog.CatalogMode
import com.valronia.catalog.CatalogRoute
import com.valronia.catalog.CatalogViewModel
import com.valronia.ui.theme.ValroniaTheme

/**
 * Hosts the catalog screen in TV mode.
 */
class TvFragment : Fragment() {
    private val viewModel: CatalogViewModel by lazy {
        ViewModelProvider(this)[CatalogViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, not the fragment
            // itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ValroniaTheme {
                    CatalogRoute(viewModel = viewModel, onEffect = ::handleEffect)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.start(CatalogMode.TV, R.id.action_tv_to_mediaInfo)
    }

    private fun handleEffect(effect: CatalogEffect) {
        // Ignores effects once the fragment is detached and has no navigation host.
        if (!isAdded) return
        when (effect) {
            is CatalogEffect.OpenDetail -> runCatching {
                // runCatching drops navigation failures, such as an action that is invalid from
                // the current destination.
                findNavController().navigate(
                    effect.actionId,
                    bundleOf("id" to effect.id, "type" to effect.type, "title" to effect.title)
                )
            }
        }
    }
}
