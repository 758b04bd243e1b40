/*
 * Gson model for one page: its img string and page number, both nullable.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaChapterPage(
    @SerializedName("img") val img: String?,
    @SerializedName("page") val page: Int?
)
