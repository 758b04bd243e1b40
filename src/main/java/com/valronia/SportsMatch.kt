package com.valronia

import com.google.gson.annotations.SerializedName

/** A sports match with its stream sources. */
data class SportsMatch(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String?,
    @SerializedName("category") val category: String?,
    @SerializedName("date") val date: Long?,
    @SerializedName("poster") val poster: String?,
    @SerializedName("popular") val popular: Boolean?,
    @SerializedName("sources") val sources: List<MatchSource>?
)
