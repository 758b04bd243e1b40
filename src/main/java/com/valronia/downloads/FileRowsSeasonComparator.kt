package com.valronia.downloads

import com.valronia.TorrentFile
import com.valronia.downloadmanager.parseRelease

// Season file rows — season asc (null last).
internal class FileRowsSeasonComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // A name with no parsed season maps to Int.MAX_VALUE, so it sorts last.
    val sa = parseRelease((a as TorrentFile).name).season ?: Int.MAX_VALUE
    val sb = parseRelease((b as TorrentFile).name).season ?: Int.MAX_VALUE
    return sa.compareTo(sb)
  }
}
