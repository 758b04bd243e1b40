/*
 * Gson model for credits; cast and crew share MovieCast and may be null.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class KflixCreditContent(
    @SerializedName("cast") val cast: List<MovieCast>?,
    @SerializedName("crew") val crew: List<MovieCast>?
)
