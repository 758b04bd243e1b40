package com.valronia.downloads

import com.valronia.TorrentFile

// Season file rows — name asc (each season is already grouped episode asc).
internal class FileRowsNameComparator(private val prev: Comparator<TorrentFile>) : Comparator<TorrentFile> {
  override fun compare(a: TorrentFile, b: TorrentFile): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    // Lowercasing makes names that differ only in case compare equal, e.g. "E01.mkv" and
    // "e01.mkv".
    val na = a.name.lowercase()
    val nb = b.name.lowercase()
    return na.compareTo(nb)
  }
}
