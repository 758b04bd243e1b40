/*
 * Orders torrent files by the season parsed from their names; equal seasons compare as 0.
 */
package com.valronia.downloads

import com.valronia.TorrentFile
import com.valronia.downloadmanager.parseRelease

// Season file rows — season asc (null last).
internal class FileRowsSeasonComparator : Comparator<TorrentFile> {
  override fun compare(a: TorrentFile, b: TorrentFile): Int {
    // parseRelease runs again on every comparison, with nothing cached.
    val sa = parseRelease(a.name).season ?: Int.MAX_VALUE
    val sb = parseRelease(b.name).season ?: Int.MAX_VALUE
    return sa.compareTo(sb)
  }
}
