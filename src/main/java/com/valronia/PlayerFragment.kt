/*
 * Acts as a navigation destination that opens the external embed player and then removes itself.
 * It reads the title and media arguments, builds a URL through EmbedSources and opens EmbedPlayer.
 * After the current frame, it pops itself off the back stack.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.sydafen.embedplayer.EmbedPlayer

/**
 * Opens the embedded player immediately, then pops back.
 */
class PlayerFragment : Fragment() {

    private var launched = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = View(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops this instance from opening the player again if its view is created once more.
        if (launched) return
        launched = true
        val type = arguments?.getString("type") ?: "movie"
        // Bundle.getInt returns 0 for a missing key, so these fallbacks apply only when the whole
        // arguments bundle is null.
        val id = arguments?.getInt("id") ?: 0
        val season = arguments?.getInt("season") ?: 1
        val episode = arguments?.getInt("episode") ?: 1
        val source = arguments?.getString("source") ?: "vidsrc"
        val title = arguments?.getString("title").orEmpty()

        val url = EmbedSources.url(source, type, id, season, episode)
        EmbedPlayer.open(requireContext(), url, title)

        // Pop back once the player has been launched.
        view.post {
            // Posting defers the pop until view creation has finished; isAdded skips it if the
            // fragment has already gone.
            if (isAdded) findNavController().popBackStack()
        }
    }
}
