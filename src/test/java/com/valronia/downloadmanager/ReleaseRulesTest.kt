/*
 * Unit tests for the download helpers that need no Android runtime. They cover parsing a release
 * title into kind, season and episode; detecting quality; formatting sizes; matching show names;
 * and how SourceFinder.ranked removes duplicates and orders results.
 */
package com.valronia.downloadmanager

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReleaseRulesTest {

    @Test
    fun parseReleaseClassifiesTitles() {
        // S02E05 and S01 E12, with a space before the E, both parse as episodes. The range S01-S03
        // is multi-season with no numbers, a lone S01 or Season 4 is a season pack, and a year on
        // its own is unknown.
        assertEquals(ParsedRelease(ReleaseKind.EPISODE, 2, 5), parseRelease("Show.S02E05.720p"))
        assertEquals(ParsedRelease(ReleaseKind.EPISODE, 1, 12), parseRelease("Show S01 E12"))
        assertEquals(ParsedRelease(ReleaseKind.MULTI_SEASON, null, null), parseRelease("Show S01-S03 Complete"))
        assertEquals(ParsedRelease(ReleaseKind.SEASON_PACK, 1, null), parseRelease("Show S01 1080p"))
        assertEquals(ParsedRelease(ReleaseKind.SEASON_PACK, 4, null), parseRelease("Show Season 4 Pack"))
        assertEquals(ParsedRelease(ReleaseKind.UNKNOWN, null, null), parseRelease("Show 2019 1080p"))
    }

    @Test
    fun qualitySizeAndShowMatch() {
        assertEquals("1080p", qualityOf("Show S01E01 1080P WEB"))
        assertEquals("unknown", qualityOf("Show S01E01 HDTV"))
        // Sizes use 1024-based units. 1610612736 / 1024³ gives 1.50 GB with two decimals,
        // 524288000 / 1024² gives a whole 500 MB, and zero gives a dash.
        assertEquals("1.50 GB", prettySize(1610612736))
        assertEquals("500 MB", prettySize(524288000))
        assertEquals("—", prettySize(0))
        // Dots in a release count as spaces here, while a release naming only Crown does not match
        // Crown of Salt.
        assertTrue(matchesShow("Crown.of.Salt.S01E02", "Crown of Salt"))
        assertFalse(matchesShow("Crown.S01E02", "Crown of Salt"))
    }

    @Test
    fun rankedDropsRepeatedMagnetsAndSortsBySeeds() {
        // The finder gets a search that finds nothing and a resolver that returns no id, since
        // ranked only reorders the list it is given.
        val finder = SourceFinder(OkHttpClient(), object : FallbackSearch {
            override suspend fun search(query: String) = emptyList<SourceOption>()
        }, object : ImdbResolver {
            override suspend fun imdbIdForShow(tmdbId: Int): String? = null
        })
        fun option(magnet: String, seeds: Int, title: String) = SourceOption(magnet, "720p", "1 GB", seeds, 0, title)
        // m1 appears twice, and the first copy, a with 5 seeds, is kept over the later one with
        // 50. Sorting by seeds then gives b (9), a (5), c (5), and the tie between a and c keeps
        // their input order.
        val ranked = finder.ranked(listOf(
            option("m1", 5, "a"), option("m2", 9, "b"), option("m1", 50, "a again"), option("m3", 5, "c"),
        ))
        assertEquals(listOf("b", "a", "c"), ranked.map { it.title })
    }
}
