/*
 * A TV title's details as Gson fills them from JSON; the nullable fields stay null when the JSON
 * leaves them out, and genres and seasons arrive as nested lists.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class TVDetail(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("number_of_seasons") val numberOfSeasons: Int?,
    @SerializedName("vote_average") val voteAverage: Double?,
    @SerializedName("genres") val genres: List<Genre>?,
    @SerializedName("seasons") val seasons: List<TVSeason>?
)
