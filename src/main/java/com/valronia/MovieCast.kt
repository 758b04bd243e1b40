/*
 * A cast member as Gson reads it; name, character and profile path may be null.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MovieCast(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("character") val character: String?,
    @SerializedName("profile_path") val profilePath: String?
)
