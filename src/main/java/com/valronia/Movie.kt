package com.valronia

import com.google.gson.annotations.SerializedName

/**
 * A list entry of the catalogue. TV entries of the same lists carry name and first_air_date
 * instead of title and release_date, which displayTitle and displayYear cover.
 */
data class Movie(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("overview") val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("vote_average") val voteAverage: Double?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("first_air_date") val firstAirDate: String?
) {
    val displayTitle: String get() = title ?: name.orEmpty()

    /** "2019-05-01" gives "2019"; no date gives "—". */
    val displayYear: String
        get() = (releaseDate ?: firstAirDate)?.take(4)?.ifBlank { null } ?: "—"
}
