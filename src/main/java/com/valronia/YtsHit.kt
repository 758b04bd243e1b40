/*
 * One search hit mapped by Gson from named JSON keys; every field is nullable, so missing keys
 * yield null.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class YtsHit(
    @SerializedName("title") val title: String?,
    @SerializedName("seeds") val seeds: Int?,
    @SerializedName("peers") val peers: Int?,
    @SerializedName("bytes") val bytes: Long?,
    @SerializedName("magnetUrl") val magnetUrl: String?,
    @SerializedName("quality") val quality: String?
)
