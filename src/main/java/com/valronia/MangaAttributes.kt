package com.valronia

import com.google.gson.annotations.SerializedName

/** Title and description by language code, for example {"en": "…"}. */
data class MangaAttributes(
    @SerializedName("title") val title: Map<String, String>?,
    @SerializedName("description") val description: Map<String, String>?
)
