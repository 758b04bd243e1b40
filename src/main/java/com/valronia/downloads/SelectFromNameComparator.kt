package com.valronia.downloads

import com.valronia.TorrentFile

// Picker / selection fallback: name asc, case-insensitive
internal class SelectFromNameComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Lowercasing makes "Ep1.mkv" and "ep1.mkv" compare equal instead of ordering by case.
    val na = ((a as TorrentFile).name).lowercase()
    val nb = ((b as TorrentFile).name).lowercase()
    return na.compareTo(nb)
  }
}
