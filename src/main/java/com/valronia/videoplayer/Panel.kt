/*
 * Enumerates two panel kinds, Audio and Subtitles, with no extra data per constant.
 */
package com.valronia.videoplayer

enum class Panel { Audio, Subtitles }
