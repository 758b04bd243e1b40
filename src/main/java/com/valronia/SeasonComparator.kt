package com.valronia

import com.valronia.downloadmanager.parseRelease

// Orders episodes by season number first; files with no parseable season fall back to largest.
class SeasonComparator : Comparator<TorrentFile> {
    override fun compare(o1: TorrentFile, o2: TorrentFile): Int {
        // A missing season becomes Int.MAX_VALUE, so those files sort after every numbered season.
        val a = parseRelease(o1.name).season ?: Int.MAX_VALUE
        val b = parseRelease(o2.name).season ?: Int.MAX_VALUE
        // Equal seasons return 0 and need a composed comparator to break the tie.
        return compareValues(a, b)
    }
}
