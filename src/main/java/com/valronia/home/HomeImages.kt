/*
 * Shows home-screen images in Compose: GlideImage hosts a center-cropped ImageView through
 * AndroidView and has Glide load a URL into it, while VideoFrameImage fetches a video frame bitmap
 * in a coroutine and draws it cropped. Both show a plain box until an image is available.
 */
package com.valronia.home

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.valronia.VideoThumbnails
import com.valronia.ui.theme.BgElevated

/** Image loaded by Glide from a URL, center-cropped; a blank URL shows only the placeholder. */
@Composable
internal fun GlideImage(
    url: String,
    modifier: Modifier = Modifier,
    placeholder: Modifier = Modifier.background(BgElevated),
) {
    if (url.isBlank()) {
        Box(modifier.then(placeholder))
        return
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx: Context -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        update = { iv ->
            if (iv.tag != url) {
                iv.tag = url
                Glide.with(iv).load(url).centerCrop().into(iv)
            }
        },
        onRelease = { Glide.with(it).clear(it) },
    )
}

/** Frame of the video at [path], used as its thumbnail. */
@Composable
internal fun VideoFrameImage(path: String, sizeBytes: Long, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on path and size, so a different video resets this to null and the placeholder shows
    // until its frame arrives.
    var bmp by remember(path, sizeBytes) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path, sizeBytes) {
        // Runs in a coroutine that is cancelled and restarted whenever path or sizeBytes change.
        bmp = VideoThumbnails.bitmapFor(ctx, path, sizeBytes)
    }
    // Copied to a local because a delegated var cannot be smart-cast.
    val frame = bmp
    if (frame != null) {
        Image(
            bitmap = frame.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier.background(BgElevated))
    }
}
