/*
 * Gson wrapper for list endpoints; content is null, not empty, when missing.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class KflixListResponse(
    @SerializedName("content") val content: List<Movie>?
)
