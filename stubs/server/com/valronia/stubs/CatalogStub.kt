/*
 * Stand-in for the catalogue servers (not part of the app): the Kflix API (every answer wrapped in
 * "content") and the TMDB-shaped API, computed from the movies and shows of stubs/data/catalog.json.
 */
package com.valronia.stubs

import com.valronia.stubs.StubServer.json
import com.valronia.stubs.StubServer.match
import com.valronia.stubs.StubServer.objects
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal object CatalogStub {

    private const val PAGE_SIZE = 20

    private val catalog by lazy { JSONObject(StubServer.data("catalog.json")) }
    private val movies by lazy { catalog.getJSONArray("movies").objects() }
    private val shows by lazy { catalog.getJSONArray("shows").objects() }

    fun kflix(path: List<String>, url: HttpUrl): MockResponse? {
        match(path, "movies", "details", "*")?.let { (id) -> return movie(id)?.let { content(detail(it)) } }
        match(path, "movies", "trailers", "*")?.let { (id) -> return movie(id)?.let { content(it.getJSONArray("videos")) } }
        match(path, "movies", "credits", "*")?.let { (id) ->
            return movie(id)?.let { content(JSONObject().put("cast", it.getJSONArray("cast")).put("crew", JSONArray())) }
        }
        match(path, "movies", "similar", "*")?.let { (id) -> return movie(id)?.let { content(similar(it, movies).map(::movieEntry)) } }
        match(path, "movies", "anime", "popular")?.let { return content(paged(anime(movies), url).map(::movieEntry)) }
        match(path, "tv", "anime", "popular")?.let { return content(paged(anime(shows), url).map(::showEntry)) }
        match(path, "search", "movie", "*")?.let { (q) -> return content(search(movies, "title", q).map(::movieEntry)) }
        match(path, "search", "tv", "*")?.let { (q) -> return content(search(shows, "name", q).map(::showEntry)) }
        return null
    }

    fun tmdb(path: List<String>, url: HttpUrl): MockResponse? {
        val filtered = { list: List<JSONObject> -> discover(list, url) }
        when (path) {
            listOf("trending", "movie", "week") -> return results(byDesc(movies, "popularity").map(::movieEntry))
            listOf("movie", "popular") -> return results(byDesc(movies, "vote_average").map(::movieEntry))
            listOf("tv", "airing_today") -> return results(shows.filter { it.getBoolean("airing_today") }.map(::showEntry))
            listOf("tv", "popular") -> return results(byDesc(shows, "popularity").map(::showEntry))
            listOf("discover", "movie") -> return results(filtered(movies).map(::movieEntry))
            listOf("discover", "tv") -> return results(filtered(shows).map(::showEntry))
        }
        match(path, "movie", "*", "external_ids")?.let { (id) -> return movie(id)?.let(::externalIds) }
        match(path, "tv", "*", "external_ids")?.let { (id) -> return show(id)?.let(::externalIds) }
        match(path, "tv", "*")?.let { (id) -> return show(id)?.let { json(tvDetail(it)) } }
        match(path, "tv", "*", "season", "*")?.let { (id, n) -> return show(id)?.let { season(it, n.toInt()) } }
        // The crew is always an empty array here, where TMDB lists the show's crew.
        match(path, "tv", "*", "credits")?.let { (id) ->
            return show(id)?.let { json(JSONObject().put("cast", it.getJSONArray("cast")).put("crew", JSONArray())) }
        }
        match(path, "tv", "*", "similar")?.let { (id) -> return show(id)?.let { results(similar(it, shows).map(::showEntry)) } }
        match(path, "tv", "*", "videos")?.let { (id) -> return show(id)?.let { json(JSONObject().put("results", it.getJSONArray("videos"))) } }
        return null
    }

    private fun movie(id: String) = movies.firstOrNull { it.getInt("id").toString() == id }
    private fun show(id: String) = shows.firstOrNull { it.getInt("id").toString() == id }

    private fun content(value: Any) = json(JSONObject().put("content", if (value is List<*>) JSONArray(value) else value))
    /**
     * Only a results array: TMDB's list answers also carry page, total_pages and total_results,
     * and this stub ignores their page parameter.
     */
    private fun results(list: List<JSONObject>) = json(JSONObject().put("results", JSONArray(list)))

    private fun pick(from: JSONObject, vararg keys: String) = JSONObject().also { o -> keys.forEach { o.put(it, from.opt(it)) } }

    private fun movieEntry(m: JSONObject) =
        pick(m, "id", "title", "overview", "poster_path", "backdrop_path", "vote_average", "release_date")

    private fun showEntry(s: JSONObject) =
        pick(s, "id", "name", "overview", "poster_path", "backdrop_path", "vote_average", "first_air_date")

    private fun detail(m: JSONObject) = movieEntry(m).put("imdb_id", m.getString("imdb_id"))
        .put("runtime", m.getInt("runtime")).put("genres", m.getJSONArray("genres"))

    private fun seasons(s: JSONObject) = s.getJSONArray("seasons").objects()

    private fun tvDetail(s: JSONObject): JSONObject {
        val seasons = seasons(s).map {
            val n = it.getInt("season_number")
            JSONObject().put("id", s.getInt("id") * 100 + n).put("season_number", n)
                .put("name", if (n == 0) "Specials" else "Season $n")
                .put("episode_count", it.getJSONArray("episodes").length())
                .put("air_date", it.getString("air_date"))
                .put("poster_path", "/season-${s.getInt("id")}-$n.jpg")
        }
        return showEntry(s).put("genres", s.getJSONArray("genres")).put("seasons", JSONArray(seasons))
            .put("number_of_seasons", seasons.count { it.getInt("season_number") > 0 })
    }

    private fun season(s: JSONObject, n: Int): MockResponse? {
        val season = seasons(s).firstOrNull { it.getInt("season_number") == n } ?: return null
        val names = season.getJSONArray("episodes")
        val episodes = (0 until names.length()).map { i ->
            JSONObject().put("season_number", n).put("episode_number", i + 1).put("name", names.getString(i))
                .put("overview", "${s.getString("name")}, season $n, episode ${i + 1}.")
                .put("runtime", s.getInt("runtime")).put("still_path", "/still-${s.getInt("id")}-$n-${i + 1}.jpg")
        }
        // Only the episodes: TMDB's season answer also carries the season's id, name, air date and
        // overview.
        return json(JSONObject().put("episodes", JSONArray(episodes)))
    }

    /**
     * Only imdb_id, null when the data's is empty; TMDB's answer also holds the item's id and its
     * other external ids.
     */
    private fun externalIds(item: JSONObject) =
        json(JSONObject().put("imdb_id", item.getString("imdb_id").ifEmpty { JSONObject.NULL }))

    private fun genres(item: JSONObject) = item.getJSONArray("genres").objects().map { it.getInt("id") }

    private fun byDesc(list: List<JSONObject>, key: String) = list.sortedByDescending { it.getDouble(key) }

    private fun anime(list: List<JSONObject>) =
        byDesc(list.filter { 16 in genres(it) && it.getString("original_language") == "ja" }, "popularity")

    private fun similar(item: JSONObject, among: List<JSONObject>): List<JSONObject> {
        val ids = item.getJSONArray("similar").let { a -> (0 until a.length()).map { a.getInt(it) } }
        return among.filter { it.getInt("id") in ids }
    }

    private fun search(list: List<JSONObject>, key: String, query: String) =
        list.filter { it.getString(key).contains(query.trim(), ignoreCase = true) }

    /** Filters by with_original_language and with_genres (comma-separated ids, all required). */
    private fun discover(list: List<JSONObject>, url: HttpUrl): List<JSONObject> {
        val language = url.queryParameter("with_original_language")
        val wanted = url.queryParameter("with_genres")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        return byDesc(list.filter { item ->
            (language == null || item.getString("original_language") == language) && genres(item).containsAll(wanted)
        }, "popularity")
    }

    /** page (from 1) and pages (how many pages in one answer), PAGE_SIZE entries a page. */
    private fun paged(list: List<JSONObject>, url: HttpUrl): List<JSONObject> {
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pages = url.queryParameter("pages")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return list.drop((page - 1) * PAGE_SIZE).take(pages * PAGE_SIZE)
    }
}
