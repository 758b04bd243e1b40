/*
 * Hosts the home screen as Compose content and turns the effects the home UI sends back through
 * HomeCallbacks into navigation, intents, playback or a settings dialog. Once the view exists it
 * may start an update check. That check runs only after the welcome flag is set, and it shows at
 * most one update dialog per process: the shown flag lives in the companion object, while the
 * started flag belongs to each fragment instance.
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
import com.valronia.home.HomeCallbacks
import com.valronia.home.HomeEffect
import com.valronia.home.HomeRoute
import com.valronia.home.HomeViewModel
import com.valronia.ui.theme.ValroniaTheme
import com.valronia.videoplayer.VideoPlayer
import com.valronia.vidvault.VidVaultDownloads

class HomeFragment : Fragment() {
    private val viewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed rather than when the window detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ValroniaTheme {
                    // Passing handleEffect by reference routes every effect the home UI emits back
                    // into this fragment.
                    HomeRoute(viewModel, HomeCallbacks(::handleEffect))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkForUpdate()
    }

    fun handleEffect(effect: HomeEffect) {
        // Effects may arrive after the fragment is detached, when requireContext and
        // findNavController would throw, so they are dropped.
        if (!isAdded) return
        when (effect) {
            is HomeEffect.Navigate -> {
                // A failed navigation, such as an id the graph cannot resolve, is caught; a toast
                // naming the destination appears only when a label is given, otherwise the failure
                // is silent.
                runCatching { findNavController().navigate(effect.id) }.onFailure {
                    effect.labelRes?.let { label ->
                        Toast.makeText(requireContext(), getString(R.string.home_unavailable, getString(label)), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is HomeEffect.OpenDetail -> findNavController().navigate(
                R.id.action_home_to_mediaInfo,
                bundleOf("id" to effect.id, "type" to effect.type, "title" to effect.title)
            )
            is HomeEffect.OpenUrl -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)))
            is HomeEffect.ResumePlayback -> VideoPlayer.play(requireContext(), Uri.parse(effect.uriString), effect.title)
            is HomeEffect.OpenDownloads -> findNavController().navigate(
                R.id.downloadFragment,
                bundleOf("title" to effect.title)
            )
            HomeEffect.OpenDownloadSettings -> showServer1SettingsDialog()
        }
    }

    private fun showServer1SettingsDialog() {
        val current = VidVaultDownloads.getMaxConcurrent(requireContext())
        // Builds nine labels for limits 1 to 9, using the singular string only for 1.
        val options = (1..9).map { n ->
            getString(
                if (n == 1) R.string.home_settings_option_one else R.string.home_settings_option_many,
                n
            )
        }.toTypedArray()
        // Maps the stored limit to a zero-based index clamped to the nine options, so a stored 12
        // preselects the ninth entry and a stored 0 preselects the first.
        var selected = (current - 1).coerceIn(0, 8)

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_settings_title)
            .setSingleChoiceItems(options, selected) { _, which -> selected = which }
            .setPositiveButton(R.string.home_settings_save) { dialog, _ ->
                val value = selected + 1
                // The saved value is the index plus one, so it always lies in 1..9.
                VidVaultDownloads.setMaxConcurrent(requireContext(), value)
                Toast.makeText(
                    requireContext(),
                    getString(
                        if (value == 1) R.string.home_settings_saved_one else R.string.home_settings_saved_many,
                        value
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private var updateCheckStarted = false

    fun checkForUpdate() {
        // The shown flag is shared by all instances, so a recreated fragment skips the check once
        // a prompt has appeared; the started flag stops repeat checks from this instance.
        if (updatePromptShown || updateCheckStarted) return
        if (!isAdded) return
        val ctx = requireContext()
        val welcomeDone = ctx.getSharedPreferences("app_prefs", 0).getBoolean("welcome_seen_v1", false)
        if (!welcomeDone) return
        // Set before the check is requested, so a second call while it is pending returns early.
        updateCheckStarted = true
        UpdateChecker.check(ctx) { info -> 
            if (info != null && isAdded && view != null && !updatePromptShown) {
                updatePromptShown = true
                showUpdateDialog(info)
            }
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        
        dialogView.findViewById<android.widget.TextView>(R.id.update_version).text = "Version ${info.versionName}"
        if (info.changes.isNotEmpty()) {
            val changesView = dialogView.findViewById<android.widget.TextView>(R.id.update_changes)
            // Shows at most the first five changes, each on its own bulleted line.
            changesView.text = info.changes.take(5).joinToString("\n") { "• $it" }
            changesView.visibility = View.VISIBLE
        }
        
        // Not cancelable, so only the two buttons close the dialog.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.update_now_btn).setOnClickListener {
            UpdateChecker.openDownloadPage(requireContext(), info)
            dialog.dismiss()
        }
        
        dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.update_later_btn).setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
        // Done after show(), once the dialog window exists; it clears the window background so
        // only the inflated layout draws.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    companion object {
        private var updatePromptShown = false
    }
}
