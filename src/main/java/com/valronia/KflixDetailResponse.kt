/*
 * Gson wrapper around one MovieDetail; null when content is missing.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class KflixDetailResponse(
    @SerializedName("content") val content: MovieDetail?
)
