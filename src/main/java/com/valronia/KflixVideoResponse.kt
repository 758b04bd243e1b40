/*
 * Gson wrapper for trailer results; the content list is null when absent.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class KflixVideoResponse(
    @SerializedName("content") val content: List<MovieVideo>?
)
