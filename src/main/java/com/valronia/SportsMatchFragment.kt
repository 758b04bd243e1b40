/*
 * Shows one match's header and its streams, and opens a tapped stream in an embedded player. The
 * match comes from SportsSession when its id equals the matchId argument, and from
 * SportsRepository otherwise. Once the match is found, a loop tied to the view's STARTED state
 * reads the streams again every 30 seconds until the list is non-empty. StreamAdapter draws the
 * list and sends taps to play, which uses the resolved match's title.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.sydafen.embedplayer.EmbedPlayer
import com.sydafen.sportmanager.Match
import com.sydafen.sportmanager.SportsRepository
import com.sydafen.sportmanager.Stream
import com.valronia.databinding.FragmentSportsMatchBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Streams screen for a live sports match.
 *
 * Resolves the [Match] from [SportsSession] or [SportsRepository.findMatchById],
 * shows its header and polls for streams until some are available. Tapping a
 * stream opens it in [EmbedPlayer].
 */
class SportsMatchFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; reading b outside that window throws, so
     * view work runs in the view lifecycle's scope.
     */
    private var binding: FragmentSportsMatchBinding? = null
    private val b get() = binding!!

    private lateinit var repo: SportsRepository
    private var match: Match? = null
    /**
     * Created with the fragment, so it outlives each view and is attached to the new RecyclerView
     * every time onViewCreated runs.
     */
    private val adapter = StreamAdapter { play(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSportsMatchBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repo = SportsRepository(requireContext())
        // A missing argument becomes an empty id, which is still passed to the lookup instead of
        // stopping early.
        val matchId = arguments?.getString("matchId").orEmpty()

        // Shows the passed title at once, so the header isn't blank while the lookup suspends;
        // bindHeader later replaces it with the match's own title.
        b.title.text = arguments?.getString("matchTitle").orEmpty()
        b.streams.layoutManager = LinearLayoutManager(requireContext())
        b.streams.adapter = adapter

        viewLifecycleOwner.lifecycleScope.launch {
            // Prefer the match already handed over by the list; fall back to the
            // repository otherwise.
            val m = SportsSession.selected?.takeIf { it.id == matchId }
                ?: repo.findMatchById(matchId)

            // Neither source had the match: the spinner is hidden, the message is shown and
            // polling never starts.
            if (m == null) {
                b.progress.visibility = View.GONE
                b.empty.text = "Match not found.\nGo back and pick it again."
                b.empty.visibility = View.VISIBLE
                return@launch
            }
            // Stored before polling so play can read the title when a stream is tapped.
            match = m
            bindHeader(m)

            // poll is cancelled whenever the view drops below STARTED and starts over on the next
            // start, so coming back to the screen checks again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                poll(m)
            }
        }
    }

    private fun bindHeader(m: Match) {
        b.title.text = m.title
        b.status.text = kickoffText(m.date)
        // With no poster, the image keeps the visibility the layout gives it.
        if (!m.poster.isNullOrBlank()) {
            b.poster.visibility = View.VISIBLE
            Glide.with(this).load(m.poster).into(b.poster)
        }
    }

    /** Asks for the match's streams every 30 seconds until some are available. */
    private suspend fun poll(m: Match) {
        while (true) {
            val streams = when {
                // Streams already on the match are used as they are; otherwise the match is
                // fetched again by id, and a missing match counts as an empty list.
                m.streams.isNotEmpty() -> m.streams
                else -> repo.findMatchById(m.id)?.streams.orEmpty()
            }
            adapter.submitList(streams)
            b.progress.visibility = View.GONE
            b.status.text = kickoffText(m.date)
            if (streams.isNotEmpty()) break
            b.empty.visibility = View.VISIBLE
            // If the first two passes find nothing and the third finds two streams, the empty view
            // shows for about 60 seconds, then the list fills and the loop ends.
            delay(30_000)
        }
        b.empty.visibility = View.GONE
    }

    private fun play(s: Stream) {
        // grandemx embeds get their own Referer; everything else uses timst.
        val referer = if (s.embedUrl.contains("grandemx", ignoreCase = true))
            "https://grandemx.org" else "https://timst.top"
        // The title falls back to empty when no match was resolved.
        EmbedPlayer.open(
            requireContext(),
            s.embedUrl,
            match?.title.orEmpty(),
            referer,
            "https://timst.top/",
            false,
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view tree, since the fragment itself can outlive
        // its view.
        binding = null
    }
}
