/*
 * Reads the media arguments lazily, then copies them into a single bundle when the view is
 * created. Each working button adds its own source name to that bundle and passes it to the player
 * route, while the third button only shows a toast.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * Chooser between the vidsrc and vidlove sources (a third one is disabled).
 * Navigates to the player with the media arguments plus an extra "source" key.
 */
class SourcePickerFragment : Fragment() {

    /**
     * The fallbacks apply only when arguments is null; when a bundle exists but lacks a key,
     * getInt returns 0, so a missing "season" gives 0 rather than 1.
     */
    private val mediaType by lazy { arguments?.getString("type") ?: "movie" }
    private val mediaId by lazy { arguments?.getInt("id") ?: 0 }
    private val mediaSeason by lazy { arguments?.getInt("season") ?: 1 }
    private val mediaEpisode by lazy { arguments?.getInt("episode") ?: 1 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_source_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners share this one bundle, and each tap overwrites its "source" key.
        val args = bundleOf(
            "type" to mediaType,
            "id" to mediaId,
            "season" to mediaSeason,
            "episode" to mediaEpisode
        )

        view.findViewById<View>(R.id.btnVidsrc).setOnClickListener {
            args.putString("source", "vidsrc")
            findNavController().navigate(R.id.action_sourcePicker_to_player, args)
        }
        view.findViewById<View>(R.id.btnVidlove).setOnClickListener {
            args.putString("source", "vidlove")
            findNavController().navigate(R.id.action_sourcePicker_to_player, args)
        }
        // This button only shows a toast and never navigates.
        view.findViewById<View>(R.id.btnRivestream).setOnClickListener {
            // Intentionally disabled for now
            Toast.makeText(requireContext(), "Fix coming in our next update!", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
