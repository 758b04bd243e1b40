/*
 * Genre id and name, filled by Gson from the JSON keys.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class Genre(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
)
