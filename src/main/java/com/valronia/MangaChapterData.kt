/*
 * Gson model for a chapter's hash plus its data and dataSaver string lists, all nullable.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaChapterData(
    @SerializedName("hash") val hash: String?,
    @SerializedName("data") val data: List<String>?,
    @SerializedName("dataSaver") val dataSaver: List<String>?
)
