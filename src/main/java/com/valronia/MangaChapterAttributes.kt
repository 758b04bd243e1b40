/*
 * Gson model for one chapter's attributes; the JSON key "language" fills translatedLanguage, and
 * any field may be null.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaChapterAttributes(
    @SerializedName("chapter") val chapter: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("pages") val pages: Int?,
    @SerializedName("language") val translatedLanguage: String?
)
