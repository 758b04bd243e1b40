package com.valronia.downloadmanager

import com.google.gson.annotations.SerializedName

/** Raw JSON model for EZTV's get-torrents response. Fields are nullable. */
data class EztvResponse(
    @SerializedName("torrents_count") val count: Int?,
    @SerializedName("torrents") val torrents: List<EztvTorrent>?
)
