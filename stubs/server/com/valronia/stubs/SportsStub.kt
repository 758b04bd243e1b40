/*
 * Stand-in for the sports feed (SportsApi, not part of the app), from stubs/data/sports.json:
 * events dated relative to now (live, upcoming and past), each with its streams' embed URLs, and
 * the TV channels.
 */
package com.valronia.stubs

import com.valronia.stubs.StubServer.json
import com.valronia.stubs.StubServer.objects
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal object SportsStub {

    private val data by lazy { JSONObject(StubServer.data("sports.json")) }

    /** Stream n of a match is embedded from the n-th of the data's embed hosts, in turn. */
    private val embedHosts by lazy { data.getJSONArray("embedHosts").let { a -> (0 until a.length()).map(a::getString) } }

    private fun streams(id: String, count: Int) = JSONArray((1..count).map { n ->
        JSONObject().put("id", "$id-$n").put("streamNo", n).put("language", if (n == 1) "English" else "Spanish")
            .put("hd", n == 1).put("embedUrl", "https://${embedHosts[(n - 1) % embedHosts.size]}/$id/$n").put("source", "alpha").put("viewers", 100 * n)
    })

    fun handle(url: HttpUrl): MockResponse? = when (url.encodedPath) {
        "/api/matches/live-upcoming" -> {
            val now = System.currentTimeMillis()
            json(JSONArray(data.getJSONArray("events").objects().map { e ->
                val id = e.getString("id")
                JSONObject().put("id", id).put("title", e.getString("title")).put("category", e.getString("category"))
                    .put("genreId", e.getInt("genreId")).put("date", now + e.getLong("startsInMinutes") * 60_000L)
                    .put("popular", e.getBoolean("popular"))
                    .put("teams", JSONObject().put("home", JSONObject().put("name", e.getString("home")))
                        .put("away", JSONObject().put("name", e.getString("away"))))
                    .put("sources", JSONArray().put(JSONObject().put("source", "alpha").put("id", id)))
                    .put("streams", streams(id, e.getInt("streams")))
            }).toString())
        }
        "/api/channels" -> json(JSONArray(data.getJSONArray("channels").objects().map { c ->
            JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("streams", streams(c.getString("id"), c.getInt("streams")))
        }).toString())
        else -> null
    }
}
