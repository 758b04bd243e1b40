/*
 * Uses the wrapped comparator's result, and compares file names only when that result is a tie.
 */
package com.valronia.downloads

// Season pack — file name ascending fallback.
internal class PackCardNameComparator(private val prev: Comparator<DownloadViewModel.DlFileItem>) : Comparator<DownloadViewModel.DlFileItem> {
  override fun compare(a: DownloadViewModel.DlFileItem, b: DownloadViewModel.DlFileItem): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    // Plain compareTo is case-sensitive, so "Zed.mkv" sorts before "abc.mkv".
    val na = a.file.name
    val nb = b.file.name
    return na.compareTo(nb)
  }
}
