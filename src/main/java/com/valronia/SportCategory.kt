package com.valronia

import com.google.gson.annotations.SerializedName

/** Sports category with its id and display name. */
data class SportCategory(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?
)
