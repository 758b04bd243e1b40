/*
 * Stand-in for Server 1 (VidVault.BASE, not part of the app), from stubs/data/vidvault.json: a
 * title's page with its requestDownload('<quality>','<internal id>') calls, the download-link JSON,
 * and the file itself, generated (FILE_SIZE bytes, fixed by title and quality) and served with
 * Range support, throttled so that a download takes about two seconds. A title it doesn't have
 * answers 404. The Range headers it was sent are kept in [ranges].
 */
package com.valronia.stubs

import com.valronia.stubs.StubServer.json
import com.valronia.stubs.StubServer.match
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

internal object VidVaultStub {

    const val FILE_SIZE = 320 * 1024

    val ranges = CopyOnWriteArrayList<String>()

    private val titles by lazy { JSONObject(StubServer.data("vidvault.json")) }

    private fun title(type: String, id: String): JSONObject? = titles.optJSONObject(type)?.optJSONObject(id)

    private fun hasEpisode(show: JSONObject, season: String, episode: String) =
        (episode.toIntOrNull() ?: 0) in 1..(show.getJSONObject("seasons").optInt(season, 0))

    fun handle(request: RecordedRequest, url: HttpUrl): MockResponse? {
        val path = url.pathSegments
        match(path, "movie", "*")?.let { (id) -> return title("movie", id)?.let { page(it) } }
        match(path, "tv", "*", "*", "*")?.let { (id, s, e) ->
            return title("tv", id)?.takeIf { hasEpisode(it, s, e) }?.let { page(it) }
        }
        match(path, "download-link", "movie", "*", "*")?.let { (internalId, quality) ->
            return link(internalId, quality, "/files/movie/$internalId/$quality.mkv")
        }
        match(path, "download-link", "tv", "*", "*", "*", "*")?.let { (internalId, s, e, quality) ->
            return link(internalId, quality, "/files/tv/$internalId/$s/$e/$quality.mkv")
        }
        if (path.firstOrNull() == "files") return file(url.encodedPath, request.getHeader("Range"))
        return null
    }

    private fun page(t: JSONObject): MockResponse {
        val qualities = t.getJSONArray("qualities")
        val buttons = (0 until qualities.length()).joinToString("\n") { i ->
            "<button onclick=\"requestDownload('${qualities.getString(i)}','${t.getString("internalId")}')\">${qualities.getString(i)}</button>"
        }
        return MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>\n$buttons\n</body></html>")
    }

    private fun link(internalId: String, quality: String, file: String): MockResponse? {
        val offered = titles.keys().asSequence().flatMap { type -> titles.getJSONObject(type).let { o -> o.keys().asSequence().map(o::getJSONObject) } }
            .firstOrNull { it.getString("internalId") == internalId } ?: return null
        val qualities = offered.getJSONArray("qualities")
        if ((0 until qualities.length()).none { qualities.getString(it) == quality }) return null
        return json(JSONObject().put("url", "https://vidvault.to$file"))
    }

    /** The whole file, or from the byte a "bytes=N-" Range asks for (206). */
    private fun file(path: String, range: String?): MockResponse {
        val bytes = ByteArray(FILE_SIZE).also { Random(path.hashCode().toLong()).nextBytes(it) }
        if (range != null) ranges += range
        val start = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: 0
        if (start >= bytes.size) return MockResponse().setResponseCode(416)
        val response = MockResponse().setHeader("Content-Type", "video/x-matroska")
            .setBody(Buffer().write(bytes, start, bytes.size - start))
            .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)
        return if (start > 0) {
            response.setResponseCode(206).setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
        } else response
    }
}
