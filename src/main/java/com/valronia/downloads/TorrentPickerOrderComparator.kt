package com.valronia.downloads

// Keeps the given order; entries not in it go last.
internal class TorrentPickerOrderComparator<T>(private val order: List<String>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // An absent entry takes index order.size, after every listed one, so absent entries tie.
    val ia = order.indexOf(a as String).let { if (it < 0) order.size else it }
    val ib = order.indexOf(b as String).let { if (it < 0) order.size else it }
    return ia.compareTo(ib)
  }
}
