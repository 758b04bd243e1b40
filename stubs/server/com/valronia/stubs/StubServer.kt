/*
 * Stand-in for the servers the app calls (it is not part of the app): one local HTTPS server on
 * port 443 that answers every host named in stubs/hosts, told apart by the Host header, from the
 * small data set in stubs/data. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * trusts it through a trust store holding stubs/ca.pem (see pom.xml and README.md).
 *
 * Hosts served:
 *  - downloads.example: the update feed of UpdateChecker (/updates.json).
 *  - wtfismyip.com: the IP check of TheLabFragment (/json), answering for the caller's address
 *    from stubs/data/ip-locations.json.
 *  - kflix.example, api.tmdb.example, image.tmdb.example: the catalogue (CatalogStub).
 *  - torrents.example and the EZTV mirrors: torrent search and index (TorrentStub), whose
 *    magnets point at the local seeder (Seeder).
 *  - api.manga.example, uploads.manga.example: manga list, chapters and pages (MangaStub).
 *  - vidvault.to: Server 1's pages, download links and files (VidVaultStub).
 *  - sports.example: the sports feed of events and channels (SportsStub).
 */
package com.valronia.stubs

import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress

object StubServer {

    private val stubs = File(System.getProperty("stubs.dir", "stubs"))

    /** Hosts that answer 503, as a server that is down would. */
    val down: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val ca = HeldCertificate.decode(File(stubs, "ca.pem").readText() + File(stubs, "ca-key.pem").readText())
        val leaf = HeldCertificate.Builder()
            .signedBy(ca)
            .apply { hostNames().forEach { addSubjectAlternativeName(it) } }
            .build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
        server = MockWebServer().apply {
            useHttps(certificates.sslSocketFactory(), false)
            // HTTP/1.1 only, so that every request carries the Host header the router reads.
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = Router
            start(InetAddress.getLoopbackAddress(), 443)
        }
        Seeder.start(TorrentStub.torrents)
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
        down.clear()
    }

    private fun hostNames(): List<String> = File(stubs, "hosts").readLines()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .flatMap { it.split(Regex("\\s+")).drop(1) }

    internal fun data(name: String) = File(stubs, "data/$name").readText()

    private val placeholder by lazy { File(stubs, "data/placeholder.png").readBytes() }

    private object Router : okhttp3.mockwebserver.Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = request.getHeader("Host").orEmpty().substringBefore(':')
            val url = request.requestUrl ?: return notFound()
            if (host in down) return MockResponse().setResponseCode(503)
            val path = url.pathSegments
            return when (host) {
                "downloads.example" -> if (url.encodedPath == "/updates.json") json(data("updates.json")) else notFound()
                "wtfismyip.com" -> if (url.encodedPath == "/json") ipCheck() else notFound()
                "kflix.example" -> CatalogStub.kflix(path.drop(1), url)
                "api.tmdb.example" -> CatalogStub.tmdb(path.drop(1), url)
                "torrents.example" -> TorrentStub.search(url)
                "eztvx.to", "eztv.re", "eztv.ag" -> TorrentStub.eztv(url)
                "api.manga.example" -> MangaStub.api(path, url)
                "image.tmdb.example", "uploads.manga.example" -> image()
                "vidvault.to" -> VidVaultStub.handle(request, url)
                "sports.example" -> SportsStub.handle(url)
                else -> notFound()
            } ?: notFound()
        }
    }

    /** The caller is on this machine, so it is looked up as the loopback address. */
    private fun ipCheck(): MockResponse {
        val entry = JSONObject(data("ip-locations.json")).getJSONObject("localhost")
        val body = JSONObject()
            .put("YourFuckingIPAddress", InetAddress.getLoopbackAddress().hostAddress)
            .put("YourFuckingLocation", entry.getString("location"))
            .put("YourFuckingISP", entry.getString("isp"))
            .put("YourFuckingTorExit", entry.getBoolean("torExit"))
            .put("YourFuckingCountryCode", entry.getString("countryCode"))
        return json(body.toString())
    }

    internal fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    internal fun json(body: JSONObject) = json(body.toString())

    /** The objects of a data file's array. */
    internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    internal fun notFound() = MockResponse().setResponseCode(404)

    private fun image() = MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(placeholder))

    /** The values at the "*" places of [pattern] when [path] has its shape, else null. */
    internal fun match(path: List<String>, vararg pattern: String): List<String>? {
        if (path.size != pattern.size) return null
        if (pattern.indices.any { pattern[it] != "*" && pattern[it] != path[it] }) return null
        return pattern.indices.filter { pattern[it] == "*" }.map { path[it] }
    }
}
