/*
 * Calls Repository's suspend functions directly inside runBlocking, against the stub servers, and
 * checks ids, titles and formatted values. The expected lists are written in the order Repository
 * returns them, so any change in its sorting or filtering shows up as a different list. serversUp
 * runs after every test and clears the hosts that serverErrors marks as down, so no test depends
 * on the order in which the tests run.
 */
package com.valronia

import com.valronia.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Repository against the stub servers: each answer is computed from stubs/data for the input. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    companion object {
        @BeforeClass @JvmStatic fun startServer() = StubServer.start()
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }

    /**
     * Clears every host marked down after each test; in this file only serverErrors adds any.
     */
    @After fun serversUp() = StubServer.down.clear()

    @Test
    fun catalogueLists() = runBlocking {
        // The expected ids are not in numeric order, so this checks the order Repository returns
        // exactly as it is.
        assertEquals(listOf(101, 106, 102, 104, 103, 105), Repository.getTrendingMovies().map { it.id })
        assertEquals(listOf("Night Shift", "Hanok Diaries"), Repository.getAiringTodayTV().map { it.name })
        assertEquals(listOf(204, 205), Repository.getAnimeList().map { it.id })
        assertEquals(listOf(104, 105), Repository.getAnimeMovies().map { it.id })
        // single() fails unless exactly one K-drama series comes back.
        val kdrama = Repository.getKDramaSeries().single()
        assertEquals(listOf("Hanok Diaries", "tv", "2021-10-02"), listOf(kdrama.title, kdrama.mediaType, kdrama.releaseDate))
        assertEquals("Seoul Rain", Repository.getKDramaMovies().single().title)
    }

    @Test
    fun search() = runBlocking {
        assertEquals(listOf("The Silent Orbit"), Repository.searchMovies("orbit").map { it.displayTitle })
        val show = Repository.searchTV("rail").single()
        assertEquals(listOf("Spirit Rail", "2019"), listOf(show.displayTitle, show.displayYear))
        // A query with no match gives an empty list, not an error.
        assertTrue(Repository.searchMovies("nothing like this").isEmpty())
    }

    @Test
    fun movieDetailWithCreditsAndSimilar() = runBlocking {
        val detail = Repository.getMovieDetail(101)!!
        assertEquals("tt0000101", detail.imdbId)
        // formatRuntime writes the runtime as hours and minutes, for example 116 minutes as 1h
        // 56m.
        assertEquals("1h 56m", Repository.formatRuntime(detail.runtime))
        assertEquals(listOf("Science Fiction", "Drama"), detail.genres!!.map { it.name })
        assertEquals(listOf("Ada Vance", "Rui Moreno"), Repository.getMovieCredits(101).map { it.name })
        assertEquals(listOf(102, 104), Repository.getSimilarMovies(101).map { it.id })
        // getTrailerUrl takes the movie's video list and returns a YouTube watch URL built from a
        // video key.
        assertEquals("https://www.youtube.com/watch?v=orbitTrailer", Repository.getTrailerUrl(Repository.getMovieVideos(101)))
        // An id the server does not know gives null instead of throwing.
        assertNull(Repository.getMovieDetail(999))
    }

    @Test
    fun tvDetailWithSeasonEpisodes() = runBlocking {
        val detail = Repository.getTVDetail(202)!!
        // numberOfSeasons is 1 while seasons lists 0 and 1, so the count leaves out season 0.
        assertEquals(1, detail.numberOfSeasons)
        assertEquals(listOf(0, 1), detail.seasons!!.map { it.seasonNumber })
        val episodes = Repository.getSeasonEpisodes(201, 2)
        assertEquals(listOf(1 to "Return", 2 to "Blackout"), episodes.map { it.episode to it.title })
        assertEquals("/still-201-2-1.jpg", episodes.first().stillPath)
        // stillPath is a path relative to the image host; Config.tmdbImage adds the image base and
        // the size segment, here w300.
        assertEquals("https://image.tmdb.example/t/p/w300/still-201-2-1.jpg", Config.tmdbImage(episodes.first().stillPath, "w300"))
    }

    @Test
    fun movieTorrentsByTitleAndById() = runBlocking {
        // Looks torrents up by title and year. The lookup by TMDB id must return an equal list,
        // and id 105 has no torrents, so it gives an empty list.
        val byTitle = Repository.getMovieTorrents("The Silent Orbit", 2016)
        assertEquals(listOf("1080p", "720p"), byTitle.map { it.quality })
        assertEquals("900 MB", byTitle[1].size)
        assertTrue(byTitle.first().magnetUrl.startsWith("magnet:?xt=urn:btih:"))
        assertEquals(byTitle, Repository.getMovieTorrentsByTmdbId(101))
        assertTrue(Repository.getMovieTorrentsByTmdbId(105).isEmpty())
    }

    @Test
    fun episodeAndSeasonSourcesThroughSourceFinder() = runBlocking {
        val fromEztv = Repository.getEpisodeTorrents("Night Shift", 1, 1, 201)
        // The known show's results come back with the most seeds first, 90 before 50.
        assertEquals(listOf(90, 50), fromEztv.map { it.seeds })
        val fromTextSearch = Repository.getEpisodeTorrents("Crown of Salt", 1, 2, 202)
        assertEquals(listOf("Crown of Salt S01E02 1080p WEB", "Crown of Salt S01E02 720p HDTV"), fromTextSearch.map { it.title })
        // Season 1 has a season pack, so the pack is returned. Season 2 has none, so its single
        // episode release is returned instead.
        assertEquals(listOf("Night Shift S01 1080p WEB Season Pack"), Repository.getSeasonTorrents("Night Shift", 1, 201).map { it.title })
        assertEquals(listOf("Night Shift S02E01 1080p WEB h264"), Repository.getSeasonTorrents("Night Shift", 2, 201).map { it.title })
    }

    @Test
    fun mangaListChaptersAndPages() = runBlocking {
        // getMangaList takes a page size and an offset: offset 0 gives a full page of 21, and
        // offset 21 gives the last two titles.
        val first = Repository.getMangaList(21, 0)
        assertEquals(21, first.size)
        assertEquals(listOf("Rust & Bloom", "Tidal Library"), Repository.getMangaList(21, 21).map(Repository::getMangaTitle))
        assertEquals("The story of Iron Lotus.", Repository.getMangaDescription(first.first()))
        val chapters = Repository.getMangaChapters(first.first().id)
        // The chapters have 3, 2 and 0 pages; the chapter with 0 pages returns an empty page list.
        assertEquals(listOf(3, 2, 0), chapters.map { it.attributes!!.pages })
        // A page URL is the upload host's data path, then the chapter's folder, then the page's
        // number and image extension.
        assertEquals("https://uploads.manga.example/data/m001-c1/1.png", Repository.getMangaPages(chapters[0].id).first())
        assertTrue(Repository.getMangaPages(chapters[2].id).isEmpty())
    }

    @Test
    fun serverErrors() = runBlocking {
        // With both hosts marked down, the list call yields an empty list and the detail call
        // yields null. The torrent call instead lets the HTTP 503 through as an HttpException.
        StubServer.down += listOf("api.tmdb.example", "torrents.example")
        assertTrue(Repository.getTrendingMovies().isEmpty())
        assertNull(Repository.getTVDetail(201))
        val failure = runCatching { Repository.getMovieTorrents("The Silent Orbit", 2016) }.exceptionOrNull()
        assertEquals(503, (failure as HttpException).code())
    }
}
