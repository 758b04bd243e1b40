/*
 * Lists the eight states a torrent can be in, including ERROR and UNKNOWN.
 */
package com.sydafen.torrentmanager

enum class TorrentState { QUEUED, CHECKING, DOWNLOADING, PAUSED, SEEDING, FINISHED, ERROR, UNKNOWN }
