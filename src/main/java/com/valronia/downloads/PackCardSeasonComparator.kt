package com.valronia.downloads

// Season pack — season ascending (null last).
internal class PackCardSeasonComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // A null season becomes Int.MAX_VALUE, which puts unknown seasons after all others.
    val sa = (a as DownloadViewModel.DlFileItem).season ?: Int.MAX_VALUE
    val sb = (b as DownloadViewModel.DlFileItem).season ?: Int.MAX_VALUE
    return sa.compareTo(sb)
  }
}
