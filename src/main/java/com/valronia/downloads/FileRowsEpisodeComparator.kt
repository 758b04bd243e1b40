package com.valronia.downloads

import com.valronia.TorrentFile
import com.valronia.downloadmanager.parseRelease

internal class FileRowsEpisodeComparator<T>(private val prev: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Episode order decides only when prev ties; a name with no parsed episode sorts last.
    val c = prev.compare(a, b); if (c != 0) return c
    val ea = parseRelease((a as TorrentFile).name).episode ?: Int.MAX_VALUE
    val eb = parseRelease((b as TorrentFile).name).episode ?: Int.MAX_VALUE
    return ea.compareTo(eb)
  }
}
