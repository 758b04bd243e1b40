/*
 * A manga chapter's id with its attributes, which may be absent.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaChapter(
    @SerializedName("id") val id: String,
    @SerializedName("attributes") val attributes: MangaChapterAttributes?
)
