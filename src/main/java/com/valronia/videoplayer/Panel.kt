package com.valronia.videoplayer

/**
 * A `when` over Panel is exhaustive with just these two cases.
 */
private enum class Panel { Audio, Subtitles }
