package com.valronia.downloads

// Season pack — episode ascending within a season.
internal class PackCardEpisodeComparator<T>(private val prev: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Episode order applies only to items that prev ranks equal; null episodes go last.
    val c = prev.compare(a, b); if (c != 0) return c
    val ea = (a as DownloadViewModel.DlFileItem).episode ?: Int.MAX_VALUE
    val eb = (b as DownloadViewModel.DlFileItem).episode ?: Int.MAX_VALUE
    return ea.compareTo(eb)
  }
}
