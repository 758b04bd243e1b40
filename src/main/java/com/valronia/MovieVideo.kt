package com.valronia

import com.google.gson.annotations.SerializedName

/** A video of a title; key is the id on its site (for example a YouTube video id). */
data class MovieVideo(
    @SerializedName("key") val key: String?,
    @SerializedName("site") val site: String?,
    @SerializedName("type") val type: String?
)
