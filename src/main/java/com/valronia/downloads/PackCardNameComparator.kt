package com.valronia.downloads

// Season pack — file name ascending fallback.
internal class PackCardNameComparator<T>(private val prev: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    val na = (a as DownloadViewModel.DlFileItem).file.name
    val nb = (b as DownloadViewModel.DlFileItem).file.name
    // This order keeps case, unlike the file rows: "B.mkv" sorts before "a.mkv".
    return na.compareTo(nb)
  }
}
