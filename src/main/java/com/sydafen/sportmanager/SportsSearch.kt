package com.sydafen.sportmanager

import java.text.Normalizer
import java.util.Locale

/**
 * Multi-term, diacritic-insensitive search over match titles and team names.
 *
 * The query is split on whitespace (after normalization) into terms; every
 * term must be a substring of the combined normalized text, in any order.
 */
object SportsSearch {

    private val MARKS = Regex("\\p{Mn}+")

    /** NFD-strip diacritics + ASCII-lowercase + trim. */
    private fun norm(s: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, so "é" becomes
        // "e" once the marks are removed.
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Locale.ROOT keeps lowercasing the same whatever the device locale.
        return MARKS.replace(nfd, "").lowercase(Locale.ROOT).trim()
    }

    /**
     * Filter [matches] by [query]. Blank query returns the input unchanged.
     * A match is kept only if EVERY query term matches the combined search
     * text (event title + both team names), normalized & diacritic-folded.
     */
    fun filter(matches: List<Match>, query: String): List<Match> {
        // Splits on single spaces only; empty pieces from repeated spaces are dropped.
        val terms = norm(query).split(' ').filter { it.isNotBlank() }
        if (terms.isEmpty()) return matches
        return matches.filter { m ->
            val blob = norm("${m.title} ${m.home?.name.orEmpty()} ${m.away?.name.orEmpty()}")
            terms.all { term -> blob.contains(term) }
        }
    }
}
