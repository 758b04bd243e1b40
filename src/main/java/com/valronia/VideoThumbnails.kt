package com.valronia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lightweight per-video thumbnail cache.
 *
 * Extracts a single frame with MediaMetadataRetriever, stores it as a JPEG in the app's
 * cache directory and loads it into ImageViews.
 *
 * Notes:
 *  - Frame extraction and decoding in [bitmapFor] run on Dispatchers.IO.
 *  - Keyed by an MD5 of (path + size), so a changed file at the same path gets a new entry.
 *  - No external image libraries required (plain MediaMetadataRetriever -> Bitmap -> JPEG disk).
 */
object VideoThumbnails {

    private const val CACHE_DIR = "video_thumbs"

    @Volatile
    private var cacheDir: File? = null

    private fun dir(context: Context): File {
        // Double-checked init: @Volatile lets other threads see the published directory, and the
        // lock keeps mkdirs to one caller. applicationContext avoids holding an Activity in this
        // singleton.
        return cacheDir ?: synchronized(this) {
            cacheDir ?: File(context.applicationContext.cacheDir, CACHE_DIR).also {
                it.mkdirs()
                cacheDir = it
            }
        }
    }

    private fun keyFor(path: String, sizeBytes: Long): String {
        val digest = MessageDigest.getInstance("MD5")
        // The "|" separates path from size, so the same path with a new byte size gets a new key.
        val bytes = digest.digest("$path|$sizeBytes".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Synchronous lookup in the disk cache only; returns null if no non-empty entry exists. */
    fun cachedFile(context: Context, path: String, sizeBytes: Long): File? {
        val file = File(dir(context), "${keyFor(path, sizeBytes)}.jpg")
        // A zero-length file counts as a miss, so an empty entry is never decoded as a hit.
        return if (file.isFile && file.length() > 0L) file else null
    }

    /**
     * Loads a thumbnail into [target], using the cached frame when available and extracting
     * one on demand when not. The extraction runs on IO; the result is written back to the
     * ImageView from a coroutine launched in [scope].
     *
     * [placeholder] is a drawable resource shown while loading; without it the view is cleared.
     */
    fun loadInto(
        context: Context,
        target: ImageView,
        path: String,
        sizeBytes: Long,
        scope: CoroutineScope,
        placeholder: Int? = null
    ) {
        // Cancel any load still pending for this (possibly recycled) view.
        val tag = target.getTag(R.id.vt_pending)
        (tag as? Job)?.cancel()

        if (placeholder != null) {
            target.setImageResource(placeholder)
        } else {
            target.setImageDrawable(null)
        }

        // LAZY start lets the tag be set before the body can run. Otherwise an immediate
        // dispatcher could reach the identity check first and drop the result.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val bitmap = withContext(Dispatchers.IO) { bitmapFor(context, path, sizeBytes) }
            // Guard against the view having been rebound to another item meanwhile.
            if (target.getTag(R.id.vt_pending) !== this) return@launch
            // Clearing the tag means a later load on this view has no finished job to cancel.
            target.setTag(R.id.vt_pending, null)
            if (bitmap != null) {
                target.setImageBitmap(bitmap)
            }
        }
        target.setTag(R.id.vt_pending, job)
        job.start()
    }

    /** Loads and returns the cached or freshly extracted frame bitmap (main-safe). */
    suspend fun bitmapFor(context: Context, path: String, sizeBytes: Long): Bitmap? =
        withContext(Dispatchers.IO) {
            val cached = cachedFile(context, path, sizeBytes)
            if (cached != null) {
                val decoded = decode(cached)
                // An undecodable cache file falls through to a fresh extraction, which overwrites
                // it.
                if (decoded != null) return@withContext decoded
            }
            extractAndStore(context, path, sizeBytes)
        }

    private fun decode(file: File): Bitmap? {
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Exception) {
            null
        }
    }

    private fun extractAndStore(context: Context, path: String, sizeBytes: Long): Bitmap? {
        val mmr = MediaMetadataRetriever()
        var result: Bitmap? = null
        try {
            val f = File(path)
            if (!f.isFile) return null
            mmr.setDataSource(path)
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Take a frame about a quarter into the video.
            val offsetUs = (durationMs / 4).coerceAtLeast(1L) * 1_000L
            // Falls back to the first sync frame, then to the retriever's default frame.
            result = mmr.getFrameAtTime(offsetUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime()
            if (result != null) store(context, result, path, sizeBytes)
        } catch (_: Exception) {
            // MediaMetadataRetriever can throw on unreadable files -- fall back to null.
        } finally {
            // A failing release must not discard a frame already extracted.
            try { mmr.release() } catch (_: Throwable) {}
        }
        return result
    }

    private fun store(context: Context, bitmap: Bitmap, path: String, sizeBytes: Long) {
        try {
            val target = File(dir(context), "${keyFor(path, sizeBytes)}.jpg")
            // Writing to a temp file and renaming means readers never see a half-written JPEG at
            // the final name.
            val tmp = File(target.parentFile, target.name + ".tmp")
            tmp.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
            }
            if (!tmp.renameTo(target)) {
                // If rename fails, copying over the target is the fallback.
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Non-fatal: thumbnails are a cache, not critical.
        }
    }

    /** Drops all cached thumbnails. */
    fun clear(context: Context) {
        val base = dir(context)
        // Only direct children are deleted, and individual delete failures are ignored.
        base.listFiles()?.forEach { runCatching { it.delete() } }
    }
}
