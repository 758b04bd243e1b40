/*
 * Gson wrapper whose nullable content holds the credits when present.
 */
package com.valronia

import com.google.gson.annotations.SerializedName

data class KflixCreditResponse(
    @SerializedName("content") val content: KflixCreditContent?
)
