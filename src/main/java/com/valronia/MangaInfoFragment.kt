/*
 * Shows one manga's title and description from the navigation arguments, then loads its chapters
 * in a coroutine and builds one tappable row per chapter. The coroutine is tied to the view
 * lifecycle. When the load finishes it hides the spinner and then shows either an empty message or
 * a count badge. Each row opens the reader with the chapter id, its list index, the manga title
 * and the whole chapter list as JSON, so the reader can move between chapters.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import kotlinx.coroutines.launch

class MangaInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_manga_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an "id" argument nothing is bound: the title, the back button and chapter
        // loading are all skipped.
        val mangaId = arguments?.getString("id") ?: return
        val mangaTitle = arguments?.getString("title").orEmpty()
        val mangaDesc = arguments?.getString("description").orEmpty()

        view.findViewById<TextView>(R.id.manga_title).text = mangaTitle
        view.findViewById<TextView>(R.id.manga_description).text = mangaDesc.ifBlank { "No description available." }

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            findNavController().navigateUp()
        }

        val container = view.findViewById<LinearLayout>(R.id.chapters_container)
        val progress = view.findViewById<ProgressBar>(R.id.progress_bar)
        val countBadge = view.findViewById<TextView>(R.id.count_badge)
        val errorText = view.findViewById<TextView>(R.id.error_text)

        viewLifecycleOwner.lifecycleScope.launch {
            val chapters = Repository.getMangaChapters(mangaId)
            // The fetch can finish after the fragment is detached; this stops view updates and row
            // building in that case.
            if (!isAdded) return@launch
            progress.visibility = View.GONE
            // For an empty list the count badge is never touched, and no rows are added.
            if (chapters.isEmpty()) {
                errorText.text = "No chapters available."
                errorText.visibility = View.VISIBLE
                return@launch
            }
            countBadge.text = chapters.size.toString()
            countBadge.visibility = View.VISIBLE

            // Serialize the chapter list once; every row passes the same JSON to the reader
            val chapterMaps = chapters.map { chap ->
                mapOf(
                    "id" to chap.id,
                    "chapter" to (chap.attributes?.chapter ?: "?"),
                    "title" to (chap.attributes?.title ?: ""),
                    "pages" to (chap.attributes?.pages ?: 0)
                )
            }
            // The JSON is built once and the same string goes to every row, so its order matches
            // the indexes below.
            val chaptersJson = Gson().toJson(chapterMaps)

            chapters.forEachIndexed { index, chap ->
                val chapNum = chap.attributes?.chapter ?: "?"
                // A null or blank title falls back to the number, e.g. chapter "12" with no title
                // shows "Chapter 12", and a missing number gives "Chapter ?".
                val chapTitle = chap.attributes?.title.takeUnless { it.isNullOrBlank() } ?: "Chapter $chapNum"
                val totalPages = chap.attributes?.pages ?: 0

                val row = layoutInflater.inflate(R.layout.item_chapter_row, container, false)
                row.findViewById<TextView>(R.id.chapter_number).text = chapNum
                row.findViewById<TextView>(R.id.chapter_title).text = chapTitle
                row.findViewById<TextView>(R.id.chapter_pages).text = "$totalPages pages"
                row.setOnClickListener {
                    // currentIndex is the row's position in chaptersJson, because both come from
                    // the same chapters list.
                    findNavController().navigate(
                        R.id.action_mangaInfo_to_mangaReader,
                        bundleOf(
                            "chapterId" to chap.id,
                            "currentIndex" to index,
                            "mangaTitle" to mangaTitle,
                            "chaptersJson" to chaptersJson
                        )
                    )
                }
                // Rows are appended in list order, so the screen order matches currentIndex.
                container.addView(row)
            }
        }
    }
}
