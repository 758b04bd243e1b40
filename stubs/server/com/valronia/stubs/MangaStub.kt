/*
 * Stand-in for the manga API (not part of the app), MangaDex-shaped, computed from
 * stubs/data/manga.json: the list with limit/offset, a manga's chapters, and the at-home answer
 * that points a chapter's pages at uploads.manga.example (which serves a placeholder picture).
 */
package com.valronia.stubs

import com.valronia.stubs.StubServer.json
import com.valronia.stubs.StubServer.match
import com.valronia.stubs.StubServer.objects
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal object MangaStub {

    private val manga by lazy {
        JSONArray(StubServer.data("manga.json")).objects()
    }

    private fun chapters(m: JSONObject) = m.getJSONArray("chapters").objects()

    fun api(path: List<String>, url: HttpUrl): MockResponse? {
        match(path, "manga")?.let {
            val limit = url.queryParameter("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 10
            val offset = url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val data = manga.drop(offset).take(limit).map { m ->
                JSONObject().put("id", m.getString("id")).put("type", "manga").put("attributes", JSONObject()
                    .put("title", JSONObject().put("en", m.getString("title")))
                    .put("description", JSONObject().put("en", m.getString("description"))))
            }
            // Unlike MangaDex, the answer has no result or response field.
            return json(JSONObject().put("data", JSONArray(data)).put("limit", limit).put("offset", offset).put("total", manga.size))
        }
        // Every chapter comes in one answer, with limit and offset ignored, where MangaDex pages
        // the feed.
        match(path, "manga", "*", "feed")?.let { (id) ->
            val m = manga.firstOrNull { it.getString("id") == id } ?: return null
            val data = chapters(m).map { c ->
                JSONObject().put("id", c.getString("id")).put("type", "chapter").put("attributes", JSONObject()
                    .put("chapter", c.getString("chapter")).put("title", c.getString("title"))
                    .put("pages", c.getInt("pages")).put("language", "en"))
            }
            return json(JSONObject().put("data", JSONArray(data)))
        }
        match(path, "at-home", "server", "*")?.let { (chapterId) ->
            val chapter = manga.flatMap(::chapters).firstOrNull { it.getString("id") == chapterId } ?: return null
            val files = (1..chapter.getInt("pages")).map { "$it.png" }
            return json(JSONObject().put("baseUrl", "https://uploads.manga.example").put("chapter", JSONObject()
                .put("hash", chapterId).put("data", JSONArray(files)).put("dataSaver", JSONArray(files.map { "s$it" }))))
        }
        return null
    }
}
