/*
 * Gson wrapper for a list response; data is null when absent.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaListResponse(
    @SerializedName("data") val data: List<MangaItem>?
)
