/*
 * Stand-in for the torrent search (YtsApi's full URL) and the EZTV index mirrors (not part of the
 * app), computed from stubs/data/torrents.json. Magnets carry each torrent's info hash; those
 * that Seeder seeds carry its real hash and size, and the seeder as their peer.
 */
package com.valronia.stubs

import com.valronia.stubs.StubServer.json
import com.valronia.stubs.StubServer.objects
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

internal object TorrentStub {

    val torrents by lazy {
        JSONArray(StubServer.data("torrents.json")).objects()
    }

    private fun magnet(t: JSONObject): String {
        val seed = Seeder.seed(t.getString("title"))
        val base = "magnet:?xt=urn:btih:${seed?.infoHash ?: t.getString("hash")}&dn=${URLEncoder.encode(t.getString("title"), "UTF-8")}"
        return if (t.has("files")) "$base&x.pe=${Seeder.peer}" else base
    }

    private fun bytes(t: JSONObject) = Seeder.seed(t.getString("title"))?.bytes ?: t.getLong("bytes")

    /** /api/search?q=…&type=movie|tv&imdb_id=…: every word of q must appear in the title. */
    fun search(url: HttpUrl): MockResponse? {
        if (url.encodedPath != "/api/search") return null
        val words = url.queryParameter("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val type = url.queryParameter("type")
        val imdbId = url.queryParameter("imdb_id")
        val hits = torrents.filter { t ->
            val title = t.getString("title").lowercase()
            words.all { it in title } && (type == null || t.getString("type") == type) &&
                (imdbId == null || t.getString("imdb_id") == imdbId)
        }.sortedByDescending { it.getInt("seeds") }.map { t ->
            JSONObject().put("title", t.getString("title")).put("seeds", t.getInt("seeds")).put("peers", t.getInt("peers"))
                .put("bytes", bytes(t)).put("quality", t.getString("quality")).put("magnetUrl", magnet(t))
        }
        return json(JSONObject().put("hits", JSONArray(hits)))
    }

    /** /api/get-torrents?imdb_id=<digits>&limit&page: the show's episode torrents, one page. */
    fun eztv(url: HttpUrl): MockResponse? {
        if (url.encodedPath != "/api/get-torrents") return null
        val imdbId = url.queryParameter("imdb_id").orEmpty()
        val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = torrents.filter { it.optBoolean("eztv") && it.getString("imdb_id").removePrefix("tt") == imdbId }
        val rows = all.drop((page - 1) * limit).take(limit).map { t ->
            JSONObject().put("hash", t.getString("hash")).put("title", t.getString("title")).put("magnet_url", magnet(t))
                .put("season", t.getInt("season").toString()).put("episode", t.getInt("episode").toString())
                .put("seeds", t.getInt("seeds")).put("peers", t.getInt("peers")).put("size_bytes", bytes(t).toString())
        }
        return json(JSONObject().put("imdb_id", imdbId).put("torrents_count", all.size).put("limit", limit)
            .put("page", page).put("torrents", JSONArray(rows)))
    }
}
