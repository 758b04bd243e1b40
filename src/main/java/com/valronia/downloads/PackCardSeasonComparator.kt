/*
 * Orders pack items by the season field only; equal seasons, including two nulls, compare as 0.
 */
package com.valronia.downloads

// Season pack — season ascending (null last).
internal class PackCardSeasonComparator : Comparator<DownloadViewModel.DlFileItem> {
  override fun compare(a: DownloadViewModel.DlFileItem, b: DownloadViewModel.DlFileItem): Int {
    val sa = a.season ?: Int.MAX_VALUE
    val sb = b.season ?: Int.MAX_VALUE
    return sa.compareTo(sb)
  }
}
