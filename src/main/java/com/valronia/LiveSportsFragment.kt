/*
 * Shows the matches of one sport category, with a search box and a row of category pills.
 * onViewCreated wires the list, search box and pills, then calls load, which fetches from
 * SportsRepository for the current query id, sorts the result and passes it through onSearch, so
 * any text already typed filters the fresh list. show is the one place that updates the adapter,
 * the spinner and the empty label. loadJob and searchJob are cancelled before each relaunch, so
 * only the newest fetch or search reaches the list.
 */
package com.valronia

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.sydafen.sportmanager.Category
import com.sydafen.sportmanager.Match
import com.sydafen.sportmanager.SportsFormat
import com.sydafen.sportmanager.SportsRepository
import com.sydafen.sportmanager.SportsSearch
import com.sydafen.sportmanager.search
import com.valronia.databinding.FragmentLiveSportsBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live Sports tab: lists the matches of the selected sport, live ones at the top, upcoming
 * after. Tapping a match opens the match screen.
 */
class LiveSportsFragment : Fragment() {

    private var binding: FragmentLiveSportsBinding? = null
    /**
     * Throws outside the view's lifetime. Coroutines use viewLifecycleOwner's scope, which is
     * cancelled when the view is destroyed, so they never reach it after binding is cleared.
     */
    private val b get() = binding!!

    /**
     * Belongs to the fragment, not the view, so the same adapter instance is reattached when the
     * view is recreated.
     */
    val adapter = MatchAdapter(onClick = { open(it) }, onReminder = ::toggleReminder)
    private lateinit var repo: SportsRepository

    /**
     * Holds the selected category id. The pill whose Category.id equals it is drawn active, and
     * load passes it to repo.matches.
     */
    private var query: String = "all-today"
    private var categories: List<Category> = SportsRepository.DEFAULT_CATEGORIES
    /**
     * Result of sort on the last successful load. It is emptied on failure, and onSearch filters
     * it.
     */
    private var all: List<Match> = emptyList()   // raw current-scope matches for client filtering
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = FragmentLiveSportsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before renderChips, load and the categories coroutine, all of which use repo.
        repo = SportsRepository(requireContext())
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter

        // Build the pills from the default sports right away.
        renderChips()

        // Client-side search across the loaded matches.
        b.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { onSearch(s?.toString().orEmpty()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The empty label doubles as a retry button, asking the repository to refetch with force =
        // true.
        b.empty.setOnClickListener { load(force = true) }
        viewLifecycleOwner.lifecycleScope.launch {
            categories = repo.categories()
            renderChips()
        }

        load()

        // Rebind the rows every 30 s while started so time-dependent row state stays current.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle cancels this loop on stop and restarts it on start, so the 30
                // s timer begins again after each return.
                while (true) { delay(30_000); adapter.notifyDataSetChanged() }
            }
        }
    }

    /** Build every pill; selecting one refetches that sport. */
    private fun renderChips() {
        val dp = resources.displayMetrics.density
        // Converts 14 dp and 8 dp to pixels, for example 28 and 16 px at density 2.0.
        val px = (14 * dp).toInt()
        val py = (8 * dp).toInt()
        b.chips.removeAllViews()
        categories.forEach { c ->
            val active = c.id == query
            val tv = (layoutInflater.inflate(R.layout.item_sport_chip, b.chips, false) as TextView).apply {
                text = c.name
                setBackgroundResource(if (active) R.drawable.pill_active else R.drawable.pill_inactive)
                setPadding(px, py, px, py)
                setTextColor(if (active) 0xFF0D0D0D.toInt() else 0xFFFFFFFF.toInt())
                setOnClickListener {
                    // Tapping the already active pill does nothing; otherwise the highlight moves
                    // and the new sport is fetched.
                    if (query != c.id) { query = c.id; renderChips(); load() }
                }
            }
            b.chips.addView(tv)
        }
    }

    private fun load(force: Boolean = false) {
        // Cancelling first stops a slow response for a previous category from overwriting the
        // list.
        loadJob?.cancel()
        b.progress.visibility = View.VISIBLE
        b.empty.visibility = View.GONE
        adapter.submitList(emptyList())
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // On success the spinner is hidden by show through onSearch; on failure the empty
            // label shows the retry text.
            repo.matches(query, force).fold(
                onSuccess = { list ->
                    all = sort(list)
                    onSearch(b.search.text.toString())   // apply any active query to the fresh list
                },
                onFailure = { all = emptyList(); b.progress.visibility = View.GONE
                    b.empty.text = "Couldn't load matches.\nTap to retry"; b.empty.visibility = View.VISIBLE },
            )
        }
    }

    /** Instant filter over the loaded list; if nothing matches a 3+ char query, also search through the repository. */
    private fun onSearch(text: String) {
        // Drops a pending remote search so an older keystroke's results can't land after newer
        // ones.
        searchJob?.cancel()
        val local = SportsSearch.filter(all, text)
        show(local)
        // Goes remote only when nothing local matches and the trimmed text has at least 3 chars:
        // "ab" stays local, " abc " goes remote.
        if (local.isEmpty() && text.trim().length >= 3) {
            searchJob = viewLifecycleOwner.lifecycleScope.launch {
                // The next keystroke cancels this job during the wait, so only a pause of 400 ms
                // reaches the repository.
                delay(400)   // debounce
                show(repo.search(text))
            }
        }
    }

    private fun show(list: List<Match>) {
        adapter.submitList(list)
        b.progress.visibility = View.GONE
        // Always resets the text, replacing the retry message left by a failed load.
        b.empty.text = "No matches found."
        b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Live windows first, then upcoming, then past; each group chronological. */
    private fun sort(l: List<Match>): List<Match> {
        // Read once so every match is ranked against the same instant: in its live window 0, later
        // 1, else 2; ties are ordered by ascending date.
        val now = System.currentTimeMillis()
        return l.sortedWith(
            compareBy<Match> { m -> when {
                SportsFormat.isLiveWindow(m.date, now) -> 0
                m.date > now -> 1
                else -> 2
            } }.thenBy { it.date }
        )
    }

    private fun open(m: Match) {
        // Hand the selected match to the session before opening the match screen.
        SportsSession.selected = m
        findNavController().navigate(
            R.id.action_liveSports_to_sportsMatch,
            bundleOf("matchId" to m.id, "matchTitle" to m.title),
        )
    }

    /** Save / cancel a reminder for this match, then flip the bell on its row. */
    private fun toggleReminder(m: Match) {
        // toggle returns whether a reminder is now set; notifyDataSetChanged redraws every row
        // because the row's position isn't known here.
        val set = MatchReminders.toggle(requireContext(), m)
        adapter.notifyDataSetChanged()
        Toast.makeText(
            requireContext(),
            if (set) "We'll notify you when ${m.title} starts" else "Match reminder cancelled",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Clears the binding so the destroyed view isn't held while the fragment lives on, and
     * detaches the adapter, which outlives the view, from the old list.
     */
    override fun onDestroyView() { super.onDestroyView(); b.list.adapter = null; binding = null }
}
