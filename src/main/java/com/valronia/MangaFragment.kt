/*
 * Shows a scrollable list of manga cards fetched from Repository in pages of 21, adding more as
 * the user nears the bottom. onViewCreated binds the views, starts the first load and registers a
 * scroll listener that asks for further pages. loadManga fetches inside the view's lifecycle
 * scope, moves offset forward, inflates one clickable card per item, then hides whichever spinner
 * it showed. offset and isLoadingMore are shared by the listener and loadManga, and keep appending
 * loads from overlapping.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch

class MangaFragment : Fragment() {
    private lateinit var listContainer: LinearLayout
    private lateinit var loadingContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var loadMoreBar: ProgressBar
    private lateinit var scrollView: ScrollView

    /**
     * Count of items already added, passed to getMangaList as the start position.
     */
    private var offset = 0
    private var isLoading = false
    /**
     * True while an appending load runs; only one can be in flight.
     */
    private var isLoadingMore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manga, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listContainer = view.findViewById(R.id.manga_list)
        loadingContainer = view.findViewById(R.id.loading_container)
        progressBar = view.findViewById(R.id.progress_bar)
        loadMoreBar = view.findViewById(R.id.load_more_bar)
        scrollView = view.findViewById(R.id.scroll_view)
        loadManga(initial = true)
        // Load the next page once the scroll is within 300px of the bottom
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = scrollView.scrollY
            // The single child holds all cards, so its height is the full scrollable length; with
            // child 2000, view 800 and scrollY 900, 1700 >= 1700 triggers a load.
            val scrollHeight = scrollView.getChildAt(0).height
            if (scrollY + scrollView.height >= scrollHeight - 300 && !isLoadingMore) {
                loadManga(initial = false)
            }
        }
    }

    private fun loadManga(initial: Boolean) {
        if (initial) {
            // A new view starts its list from the first page; a load-more cancelled with the old
            // view no longer counts as running.
            offset = 0
            isLoadingMore = false
            isLoading = true
            loadingContainer.visibility = View.VISIBLE
            scrollView.visibility = View.GONE
        } else {
            // Scroll events keep firing while a fetch is pending, so repeat calls are dropped
            // here.
            if (isLoadingMore) return
            isLoadingMore = true
            loadMoreBar.visibility = View.VISIBLE
        }
        // This scope is cancelled when the view is destroyed, so no stale work touches old views.
        viewLifecycleOwner.lifecycleScope.launch {
            val items = Repository.getMangaList(21, offset)
            // The fetch suspends; if the fragment was detached meanwhile, inflating and navigating
            // must not run.
            if (!isAdded) return@launch
            // Advances by the count received, so a short page moves less than 21 and an empty one
            // not at all.
            offset += items.size
            for (item in items) {
                val card = layoutInflater.inflate(R.layout.item_manga_card, listContainer, false)
                card.findViewById<TextView>(R.id.manga_title).text = Repository.getMangaTitle(item)
                card.findViewById<TextView>(R.id.manga_desc).text = Repository.getMangaDescription(item)
                // Each listener captures its own item, so a card navigates with that item's id,
                // title and description.
                card.setOnClickListener {
                    findNavController().navigate(
                        R.id.action_manga_to_mangaInfo,
                        bundleOf(
                            "id" to item.id,
                            "title" to Repository.getMangaTitle(item),
                            "description" to Repository.getMangaDescription(item)
                        )
                    )
                }
                listContainer.addView(card)
            }
            // An initial load swaps the full-screen loader for the list; an append only hides the
            // bottom bar and frees the flag.
            if (initial) {
                loadingContainer.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                isLoading = false
            } else {
                loadMoreBar.visibility = View.GONE
                isLoadingMore = false
            }
        }
    }

}
