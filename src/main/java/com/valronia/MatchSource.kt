/*
 * Holds a Gson-mapped pair of nullable source and id fields.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class MatchSource(
    @SerializedName("source") val source: String?,
    @SerializedName("id") val id: String?
)
