/*
 * Hosts the K-drama catalog screen as a Compose tree inside a fragment, with state held by a
 * CatalogViewModel scoped to this fragment. When the view is created it shows a one-time notice
 * dialog, then starts the view model in KDRAMA mode and passes the navigation action to use for
 * detail screens. The composable reports effects back through handleEffect, which turns OpenDetail
 * effects into navigation carrying id, type and title arguments.
 */
package com.valronia

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.valronia.catalog.CatalogEffect
import com.valronia.catalog.CatalogMode
import com.valronia.catalog.CatalogRoute
import com.valronia.catalog.CatalogViewModel
import com.valronia.ui.theme.ValroniaTheme

class KDramaFragment : Fragment() {

    /**
     * Lazy, so the ViewModel is resolved on first use after the fragment is attached;
     * ViewModelProvider(this) ties it to this fragment, so it outlives configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this)[CatalogViewModel::class.java] }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view's lifecycle owner is destroyed, so the
            // Compose tree follows the fragment's view rather than the fragment itself.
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
        showNoticeOnce()
        // The dialog's show() does not block, so loading starts while the notice is still on
        // screen.
        viewModel.start(CatalogMode.KDRAMA, R.id.action_kdrama_to_mediaInfo)
    }

    private fun showNoticeOnce() {
        // Returns with no dialog if the fragment is not attached to a context.
        val context = context ?: return
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val shown = prefs.getBoolean("kdrama_notice_shown", false)
        // The flag is written only when OK is pressed and the dialog can't be cancelled, so the
        // notice comes back on each view creation until the user presses OK.
        if (!shown) {
            AlertDialog.Builder(context)
                .setTitle(R.string.kdrama_notice_title)
                .setMessage(R.string.kdrama_notice_body)
                .setPositiveButton(R.string.kdrama_notice_ok) { d, _ ->
                    prefs.edit { putBoolean("kdrama_notice_shown", true) }
                    d.dismiss()
                }
                .setCancelable(false)
                .show()
        }
    }

    private fun handleEffect(effect: CatalogEffect) {
        // Drops effects that arrive after the fragment is detached, since findNavController would
        // fail then.
        if (!isAdded) return
        if (effect is CatalogEffect.OpenDetail) {
            // runCatching swallows navigation errors, such as the action not being valid from the
            // current destination.
            runCatching {
                findNavController().navigate(
                    effect.actionId,
                    bundleOf(
                        "id" to effect.id,
                        "type" to effect.type,
                        "title" to effect.title
                    )
                )
            }
        }
    }

}
