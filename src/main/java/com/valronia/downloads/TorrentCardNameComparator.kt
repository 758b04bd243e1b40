/*
 * Orders torrent files by lowercased name; names that differ only in case return 0.
 */
package com.valronia.downloads

import com.valronia.TorrentFile

// Torrent card: name asc, case-insensitive
internal class TorrentCardNameComparator : Comparator<TorrentFile> {
  override fun compare(a: TorrentFile, b: TorrentFile): Int {
    val na = a.name.lowercase()
    val nb = b.name.lowercase()
    return na.compareTo(nb)
  }
}
