package com.sydafen.sportmanager

import java.io.File
import java.security.MessageDigest

/**
 * Stores text bodies on disk, one file per key, named by the SHA-1 hex of the key.
 * An entry's age is taken from the file's last-modified time.
 */
class DiskCache(private val dir: File) {
    init { dir.mkdirs() }

    class Entry(val body: String, val ageMs: Long)

    private fun file(key: String): File {
        /**
         * The 20-byte digest becomes a 40-character hex name, whatever characters the key
         * contains.
         */
        val h = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(dir, h)
    }

    fun read(key: String): Entry? {
        val f = file(key)
        if (!f.exists()) return null
        return runCatching {
            // Read errors return null, the same as a missing file.
            Entry(f.readText(), System.currentTimeMillis() - f.lastModified())
        }.getOrNull()
    }

    fun put(key: String, body: String) {
        // Write failures are silently ignored.
        runCatching { file(key).writeText(body) }
    }

    fun clear() = dir.listFiles()?.forEach { it.delete() }
}
