/*
 * Breaks ties left by the wrapped comparator using each item's episode; items without one map to
 * Int.MAX_VALUE and sort last.
 */
package com.valronia.downloads

// Season pack — episode ascending within a season.
internal class PackCardEpisodeComparator(private val prev: Comparator<DownloadViewModel.DlFileItem>) : Comparator<DownloadViewModel.DlFileItem> {
  override fun compare(a: DownloadViewModel.DlFileItem, b: DownloadViewModel.DlFileItem): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    val ea = a.episode ?: Int.MAX_VALUE
    val eb = b.episode ?: Int.MAX_VALUE
    return ea.compareTo(eb)
  }
}
