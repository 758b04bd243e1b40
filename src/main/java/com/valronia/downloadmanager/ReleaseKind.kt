/*
 * Categories that parseRelease assigns to a torrent title by its coverage.
 */
package com.valronia.downloadmanager

enum class ReleaseKind { EPISODE, SEASON_PACK, MULTI_SEASON, UNKNOWN }
