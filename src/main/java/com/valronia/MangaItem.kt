/*
 * Gson model for one manga entry: an id and optional attributes.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaItem(
    @SerializedName("id") val id: String,
    @SerializedName("attributes") val attributes: MangaAttributes?
)
