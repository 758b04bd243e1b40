/*
 * Holds one TV show parsed by Gson, mapping each snake_case JSON key onto a property; every field
 * but id is nullable, so callers must handle absent values.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class TVShow(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("vote_average") val voteAverage: Double?,
    @SerializedName("vote_count") val voteCount: Int?,
    @SerializedName("first_air_date") val firstAirDate: String?
)
