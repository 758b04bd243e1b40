/*
 * Holds one TV season parsed by Gson from snake_case JSON keys; every field except id and
 * seasonNumber may be null.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class TVSeason(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("season_number") val seasonNumber: Int,
    @SerializedName("episode_count") val episodeCount: Int?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("air_date") val airDate: String?,
    @SerializedName("overview") val overview: String?
)
