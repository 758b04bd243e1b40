/*
 * Breaks ties left by the wrapped comparator using the episode number parsed from each file name.
 */
package com.valronia.downloads

import com.valronia.TorrentFile
import com.valronia.downloadmanager.parseRelease

internal class FileRowsEpisodeComparator(private val prev: Comparator<TorrentFile>) : Comparator<TorrentFile> {
  override fun compare(a: TorrentFile, b: TorrentFile): Int {
    val c = prev.compare(a, b); if (c != 0) return c
    // A missing episode becomes Int.MAX_VALUE, so unnumbered files sort last.
    val ea = parseRelease(a.name).episode ?: Int.MAX_VALUE
    val eb = parseRelease(b.name).episode ?: Int.MAX_VALUE
    return ea.compareTo(eb)
  }
}
