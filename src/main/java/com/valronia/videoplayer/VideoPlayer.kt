/*
 * Starts PlayerActivity with the uri, title and queue as intent extras, which the activity reads
 * back under the same keys.
 */
package com.valronia.videoplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the full-screen player on a local file, then the files after it in [queue]. */
object VideoPlayer {
    const val EXTRA_URI = "videoplayer.uri"
    const val EXTRA_TITLE = "videoplayer.title"
    const val EXTRA_QUEUE = "videoplayer.queue"

    /**
     * The queue holds only the given uri.
     */
    fun play(ctx: Context, uri: Uri, title: String) = play(ctx, uri.toString(), title, listOf(uri.toString()))

    /**
     * An empty queue is replaced by a list holding uriString, so the player always has at least
     * one item.
     */
    fun play(ctx: Context, uriString: String, title: String, queue: List<String>) {
        val intent = Intent(ctx, PlayerActivity::class.java)
            .putExtra(EXTRA_URI, uriString)
            .putExtra(EXTRA_TITLE, title)
            .putStringArrayListExtra(EXTRA_QUEUE, ArrayList(queue.ifEmpty { listOf(uriString) }))
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
