/*
 * Gson model for page data: base URL plus optional chapter details.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MangaPagesResponse(
    @SerializedName("baseUrl") val baseUrl: String?,
    @SerializedName("chapter") val chapter: MangaChapterData?
)
