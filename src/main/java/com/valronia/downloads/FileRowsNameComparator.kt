package com.valronia.downloads

import com.valronia.TorrentFile

// Season file rows — name asc (each season is already grouped episode asc).
internal class FileRowsNameComparator<T>(private val prev: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    // Lowercasing makes names that differ only in case compare equal, e.g. "E01.mkv" and
    // "e01.mkv".
    val na = ((a as TorrentFile).name).lowercase()
    val nb = ((b as TorrentFile).name).lowercase()
    return na.compareTo(nb)
  }
}
