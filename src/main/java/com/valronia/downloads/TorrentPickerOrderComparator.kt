package com.valronia.downloads

// Keeps the given order; entries not in it go last.
internal class TorrentPickerOrderComparator(private val order: List<String>) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    // An absent entry takes index order.size, after every listed one, so absent entries tie.
    val ia = order.indexOf(a).let { if (it < 0) order.size else it }
    val ib = order.indexOf(b).let { if (it < 0) order.size else it }
    return ia.compareTo(ib)
  }
}
