package com.valronia

import com.google.gson.annotations.SerializedName

/** One episode of a season; runtime is in minutes. */
data class TVEpisode(
    @SerializedName("season_number") val season: Int,
    @SerializedName("episode_number") val episode: Int,
    @SerializedName("name") val title: String?,
    @SerializedName("overview") val description: String?,
    @SerializedName("runtime") val runtime: Int?,
    @SerializedName("still_path") val stillPath: String?
)
