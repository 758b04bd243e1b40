/*
 * Hosts the anime catalogue screen: a Compose view draws CatalogRoute over a fragment-scoped
 * CatalogViewModel, which is started in ANIME mode once the view exists. Effects the route emits
 * come back to handleEffect, which turns an OpenDetail effect into navigation carrying id, type
 * and title, and ignores other effects.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.remember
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

class AnimeFragment : Fragment() {

    private val viewModel: CatalogViewModel by lazy {
        ViewModelProvider(this)[CatalogViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ValroniaTheme {
                    // Remembering the callback keyed on the fragment keeps the same function
                    // across recompositions.
                    CatalogRoute(
                        viewModel = viewModel,
                        onEffect = remember(this@AnimeFragment) { this@AnimeFragment::handleEffect }
                    )
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.start(CatalogMode.ANIME, R.id.action_anime_to_mediaInfo)
    }

    private fun handleEffect(effect: CatalogEffect) {
        val action = effect as? CatalogEffect.OpenDetail ?: return
        // An effect that arrives after the fragment is detached is dropped, since there is no
        // navigation host to use.
        if (!isAdded) return
        // A navigate call that throws is swallowed, so the screen stays instead of crashing.
        runCatching {
            findNavController().navigate(
                action.actionId,
                bundleOf("id" to action.id, "type" to action.type, "title" to action.title)
            )
        }
    }
}
