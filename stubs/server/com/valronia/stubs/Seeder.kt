/*
 * Stand-in for the torrent swarm (not part of the app): a libtorrent4j session on this machine
 * that seeds the torrents of stubs/data/torrents.json that list "files". It writes those files
 * (generated, small; names ending in .mp4/.mkv stand for videos) under target/stub-seed, makes a
 * torrent of each and seeds it on the loopback interface, rate-limited so that a download takes a
 * few seconds. TorrentStub's magnets carry the real info hash and this peer (x.pe).
 * libtorrent4j's native library exists for x86_64 Linux only: elsewhere nothing is seeded and
 * [error] says why. The seeder lives as long as the JVM: a libtorrent session started again after
 * one has stopped crashes the JVM under Robolectric.
 */
package com.valronia.stubs

import org.json.JSONObject
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.address
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.ip_filter
import org.libtorrent4j.swig.settings_pack
import java.io.File
import java.net.InetAddress
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

internal object Seeder {

    private const val FILE_SIZE = 384 * 1024
    private const val UPLOAD_LIMIT = 128 * 1024

    data class Seed(val infoHash: String, val bytes: Long)

    private var session: SessionManager? = null
    private val seeds = ConcurrentHashMap<String, Seed>()
    @Volatile var error: Throwable? = null

    /** A port free at start, so that a JVM that just ended can't hold it. */
    private val port by lazy { java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } }

    val peer: String get() = "${InetAddress.getLoopbackAddress().hostAddress}:$port"

    fun seed(title: String): Seed? = seeds[title]

    fun start(torrents: List<JSONObject>) {
        if (session != null) return
        val dir = File(System.getProperty("stubs.seed.dir", "target/stub-seed"))
        try {
            val settings = SettingsPack().listenInterfaces("lo:$port").uploadRateLimit(UPLOAD_LIMIT)
            settings.setEnableDht(false)
            settings.setEnableLsd(false)
            settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
            settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
            // Every downloader here comes from the loopback address, one connection per torrent.
            settings.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true)
            val s = SessionManager(false)
            s.start(SessionParams(settings))
            // Every address in the global peer class, so that the rate limit covers loopback peers too.
            val ec = error_code()
            s.swig().set_peer_class_filter(ip_filter().apply {
                add_rule(address.from_string("0.0.0.0", ec), address.from_string("255.255.255.255", ec), 1)
            })
            session = s
            for (t in torrents) {
                val names = t.optJSONArray("files") ?: continue
                val title = t.getString("title")
                val folder = File(dir, title.replace(' ', '.'))
                folder.mkdirs()
                val files = (0 until names.length()).map { i ->
                    File(folder, names.getString(i)).also { f ->
                        if (f.length() != FILE_SIZE.toLong()) {
                            f.writeBytes(ByteArray(FILE_SIZE).also { Random(title.hashCode() * 31L + i).nextBytes(it) })
                        }
                    }
                }
                // A one-file torrent is the file itself; more files make a folder torrent. Each is a
                // v1 torrent, files in name order: libtorrent 2.0 fails a hybrid (v1+v2) torrent that
                // a downloader pauses and resumes ("v1 and v2 hashes do not describe the same data").
                val root = if (files.size == 1) files[0] else folder
                val builder = TorrentBuilder().path(root).flags(TorrentBuilder.V1_ONLY.or_(TorrentBuilder.CANONICAL_FILES))
                val info = TorrentInfo.bdecode(builder.generate().entry().bencode())
                val params = AddTorrentParams()
                params.torrentInfo = info
                params.savePath = root.parentFile.absolutePath
                params.flags = TorrentFlags.SEED_MODE
                s.swig().add_torrent(params.swig(), ec)
                seeds[title] = Seed(info.infoHash().toHex(), info.totalSize())
            }
        } catch (t: Throwable) {
            error = t
            session?.stop()
            session = null
        }
    }
}
