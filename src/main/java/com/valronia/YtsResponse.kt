/*
 * Wraps the hits array; it is null when the key is absent.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class YtsResponse(
    @SerializedName("hits") val hits: List<YtsHit>?
)
