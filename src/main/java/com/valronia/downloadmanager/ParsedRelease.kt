package com.valronia.downloadmanager

/** A parsed torrent release: what it covers. */
data class ParsedRelease(val kind: ReleaseKind, val season: Int?, val episode: Int?)
