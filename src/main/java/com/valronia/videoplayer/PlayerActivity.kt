/*
 * Shows PlayerScreen for the uri, title and queue that VideoPlayer puts into its starting intent.
 */
package com.valronia.videoplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The full-screen player that [VideoPlayer] opens. */
class PlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing uri or title extra becomes an empty string.
        val uri = intent.getStringExtra(VideoPlayer.EXTRA_URI).orEmpty()
        val title = intent.getStringExtra(VideoPlayer.EXTRA_TITLE).orEmpty()
        // A missing queue becomes a one-item list holding the uri.
        val queue = intent.getStringArrayListExtra(VideoPlayer.EXTRA_QUEUE) ?: arrayListOf(uri)
        // Back finishes the activity, which disposes the screen and releases its player.
        setContent { PlayerScreen(uri, title, queue, onBack = ::finish) }
    }
}
