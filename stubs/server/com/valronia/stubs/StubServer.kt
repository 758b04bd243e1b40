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
 */
package com.valronia.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.io.File
import java.net.InetAddress

object StubServer {

    private val stubs = File(System.getProperty("stubs.dir", "stubs"))

    /** When true the update feed answers 503, as a server that is down would. */
    @Volatile var updatesDown = false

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
            dispatcher = Router
            start(InetAddress.getLoopbackAddress(), 443)
        }
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
        updatesDown = false
    }

    private fun hostNames(): List<String> = File(stubs, "hosts").readLines()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .flatMap { it.split(Regex("\\s+")).drop(1) }

    private fun data(name: String) = File(stubs, "data/$name").readText()

    private object Router : okhttp3.mockwebserver.Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = request.getHeader("Host").orEmpty().substringBefore(':')
            val path = request.requestUrl?.encodedPath.orEmpty()
            return when {
                host == "downloads.example" && path == "/updates.json" ->
                    if (updatesDown) MockResponse().setResponseCode(503) else json(data("updates.json"))
                host == "wtfismyip.com" && path == "/json" -> ipCheck()
                else -> MockResponse().setResponseCode(404)
            }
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

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
