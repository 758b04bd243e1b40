package com.valronia.downloads

import com.valronia.TorrentFile

// Torrent card: name asc, case-insensitive
internal class TorrentCardNameComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Lowercasing makes names that differ only in case compare equal.
    val na = ((a as TorrentFile).name).lowercase()
    val nb = ((b as TorrentFile).name).lowercase()
    return na.compareTo(nb)
  }
}
