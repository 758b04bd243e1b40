/*
 * Holds the nullable imdb_id value that Gson reads from JSON.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class ExternalIds(
    @SerializedName("imdb_id") val imdbId: String?,
)
