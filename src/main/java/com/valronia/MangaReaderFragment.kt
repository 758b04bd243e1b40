/*
 * Shows one manga chapter as a vertical column of page images, with previous and next buttons that
 * step through a chapter list passed in as JSON arguments. onViewCreated reads the arguments,
 * decodes the list and wires the buttons. loadChapter then clears the page column, fetches page
 * URLs from Repository in a coroutine and adds one Glide-loaded ImageView per URL. currentIndex is
 * the shared cursor: the nav buttons change it before calling loadChapter, which reads it for the
 * subtitle and progress bar, so it must be updated first.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MangaReaderFragment : Fragment() {

    /**
     * One entry of the decoded chapter list; id is what gets fetched when navigating, and chapter
     * is shown in the subtitle.
     */
    data class ChapterRef(val id: String, val chapter: String, val title: String, val pages: Int)

    private var chapters: List<ChapterRef> = emptyList()
    /**
     * Position of the shown chapter in chapters; it starts from the "currentIndex" argument and
     * only the nav buttons move it afterwards.
     */
    private var currentIndex: Int = 0
    private lateinit var rootView: View
    /**
     * The running page fetch, kept so that the next loadChapter can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_manga_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view

        // Without a chapterId the fragment stops here, so the header, nav buttons and pages are
        // never set up.
        val chapterId = arguments?.getString("chapterId") ?: return
        val mangaTitle = arguments?.getString("mangaTitle") ?: ""
        val chaptersJson = arguments?.getString("chaptersJson") ?: "[]"
        // getInt yields 0 when the "currentIndex" argument is absent.
        currentIndex = arguments?.getInt("currentIndex") ?: 0

        // The TypeToken keeps the generic element type so Gson builds ChapterRef objects;
        // malformed JSON falls back to an empty list instead of throwing.
        val listType = object : TypeToken<List<ChapterRef>>() {}.type
        chapters = runCatching { Gson().fromJson<List<ChapterRef>>(chaptersJson, listType) }
            .getOrDefault(emptyList())

        view.findViewById<TextView>(R.id.manga_title_header).text = mangaTitle
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            findNavController().navigateUp()
        }

        setupNavButtons()
        loadChapter(chapterId)
    }

    /**
     * The chapterId parameter decides what gets fetched, while the subtitle and progress read
     * chapters[currentIndex]; an index outside the list shows "Chapter ?".
     */
    private fun loadChapter(chapterId: String) {
        val v = rootView
        val chapter = chapters.getOrNull(currentIndex)

        // Update subtitle + progress
        v.findViewById<TextView>(R.id.chapter_subtitle).text =
            "Chapter ${chapter?.chapter ?: "?"}"

        // The bar width is the share of chapters up to and including this one, e.g. index 2 of 5
        // gives 3/5, so 600 px of a 1000 px track. Posting defers the calculation until the parent
        // has been measured and has a width.
        if (chapters.size > 1) {
            val progressFill = v.findViewById<View>(R.id.progress_fill)
            progressFill.post {
                val parent = progressFill.parent as View
                val fraction = (currentIndex + 1).toFloat() / chapters.size
                progressFill.layoutParams = progressFill.layoutParams.also {
                    it.width = (parent.width * fraction).toInt()
                }
                progressFill.requestLayout()
            }
        }

        val container = v.findViewById<LinearLayout>(R.id.pages_container)
        val progressBar = v.findViewById<ProgressBar>(R.id.progress_bar)
        val errorLayout = v.findViewById<LinearLayout>(R.id.error_layout)

        // Old pages are removed and the spinner is shown before the fetch, so a retry or a chapter
        // switch starts from an empty column.
        container.removeAllViews()
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE

        // The previous chapter's fetch is cancelled, so its pages can't join this chapter's.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val pages = Repository.getMangaPages(chapterId)

            // The fragment may have been detached while the fetch was suspended, and touching
            // resources or the context at that point would fail.
            if (!isAdded) return@launch
            progressBar.visibility = View.GONE

            // An empty result counts as a failed load; the retry button re-runs loadChapter with
            // the same id.
            if (pages.isEmpty()) {
                errorLayout.visibility = View.VISIBLE
                v.findViewById<View>(R.id.retry_button).setOnClickListener {
                    loadChapter(chapterId)
                }
                return@launch
            }

            // Each page slot is 1.45 times the screen width tall, e.g. 1080 px wide gives 1566 px,
            // and FIT_CENTER scales the image inside that slot.
            val screenWidth = resources.displayMetrics.widthPixels
            for (url in pages) {
                val imageView = ImageView(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (screenWidth * 1.45).toInt()
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                Glide.with(this@MangaReaderFragment).load(url).into(imageView)
                container.addView(imageView)
            }
        }
    }

    /**
     * Binds the counter and buttons once; the local refresh recomputes their state from
     * currentIndex after every step.
     */
    private fun setupNavButtons() {
        val v = rootView

        val prevBtn = v.findViewById<LinearLayout>(R.id.prev_button)
        val nextBtn  = v.findViewById<LinearLayout>(R.id.next_button)
        val counter  = v.findViewById<TextView>(R.id.nav_counter)

        fun refresh() {
            val hasPrev = currentIndex > 0
            val hasNext  = currentIndex < chapters.size - 1

            // At the first chapter the previous button is dimmed and disabled. At the last chapter
            // the next button is only dimmed and relabelled "Done", and the click handler's bound
            // check keeps it from moving past the end.
            prevBtn.alpha = if (hasPrev) 1f else 0.35f
            prevBtn.isEnabled = hasPrev

            nextBtn.alpha = if (hasNext) 1f else 0.35f
            v.findViewById<TextView>(R.id.next_label).text = if (hasNext) "Next" else "Done"

            // The counter is one-based, e.g. index 0 of 4 chapters reads "1 / 4".
            counter.text = "${currentIndex + 1} / ${chapters.size}"
        }

        refresh()

        prevBtn.setOnClickListener {
            if (currentIndex > 0) {
                currentIndex--
                refresh()
                loadChapter(chapters[currentIndex].id)
                // Returns to the top so the newly loaded chapter starts at its first page.
                v.findViewById<ScrollView>(R.id.scroll_view).scrollTo(0, 0)
            }
        }

        nextBtn.setOnClickListener {
            if (currentIndex < chapters.size - 1) {
                currentIndex++
                refresh()
                loadChapter(chapters[currentIndex].id)
                v.findViewById<ScrollView>(R.id.scroll_view).scrollTo(0, 0)
            }
        }
    }
}
