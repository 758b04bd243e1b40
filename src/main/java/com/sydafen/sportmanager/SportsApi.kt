package com.sydafen.sportmanager

import com.valronia.Config
import com.valronia.Http
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** The sports feed: today's live and upcoming events, and the TV channels, each with its streams. */
object SportsApi {

    fun liveUpcoming(): String = "${Config.SPORTS_BASE}matches/live-upcoming"

    fun channels(): String = "${Config.SPORTS_BASE}channels"

    /** The body of a GET, or an IOException for a failed request. */
    fun get(url: String): String =
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Sports feed answered HTTP ${resp.code}")
            resp.body?.string() ?: throw IOException("Empty sports feed")
        }

    /** Events as {id, title, category, genreId, date, poster, popular, teams, sources, streams}. */
    fun parseEvents(body: String): List<Match> = JSONArray(body).objects().map { o ->
        val teams = o.optJSONObject("teams")
        Match(
            id = o.getString("id"),
            title = o.optString("title"),
            category = o.optString("category"),
            genreId = o.optInt("genreId"),
            date = o.optLong("date"),
            poster = o.optString("poster").ifBlank { null },
            popular = o.optBoolean("popular"),
            home = teams?.optJSONObject("home")?.let(::team),
            away = teams?.optJSONObject("away")?.let(::team),
            sources = o.optJSONArray("sources")?.objects().orEmpty().map { Source(it.optString("source"), it.optString("id")) },
            streams = streams(o),
        )
    }

    /** Channels as {id, name, streams}: each is a match of the "channels" category, always on. */
    fun parseChannels(body: String): List<Match> = JSONArray(body).objects().map { o ->
        Match(
            id = o.getString("id"), title = o.optString("name"), category = "channels", date = 0L,
            poster = null, popular = false, home = null, away = null, streams = streams(o),
        )
    }

    private fun team(o: JSONObject) = Team(o.optString("name"), o.optString("badge"))

    private fun streams(o: JSONObject) = o.optJSONArray("streams")?.objects().orEmpty().map {
        Stream(
            it.optString("id"), it.optInt("streamNo"), it.optString("language"), it.optBoolean("hd"),
            it.optString("embedUrl"), it.optString("source"), it.optInt("viewers"),
        )
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
