/*
 * Orders torrent files by lowercased name, so "A.mkv" and "a.mkv" compare equal.
 */
package com.valronia.downloads

import com.valronia.TorrentFile

// Picker / selection fallback: name asc, case-insensitive
internal class SelectFromNameComparator : Comparator<TorrentFile> {
  override fun compare(a: TorrentFile, b: TorrentFile): Int {
    val na = a.name.lowercase()
    val nb = b.name.lowercase()
    return na.compareTo(nb)
  }
}
