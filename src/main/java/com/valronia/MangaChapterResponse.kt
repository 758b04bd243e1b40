/*
 * Gson model combining a MangaChapter list, a baseUrl and nested MangaChapterData; every field is
 * nullable.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaChapterResponse(
    @SerializedName("data") val data: List<MangaChapter>?,
    @SerializedName("baseUrl") val baseUrl: String?,
    @SerializedName("chapter") val chapter: MangaChapterData?
)
