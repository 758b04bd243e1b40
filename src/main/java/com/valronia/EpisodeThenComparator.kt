package com.valronia

import com.valronia.downloadmanager.parseRelease

// Composes a secondary ordering so equal primary comparisons still produce a
// deterministic order driven by episode number.
class EpisodeThenComparator(
    private val prev: Comparator<TorrentFile>,
) : Comparator<TorrentFile> {
    override fun compare(o1: TorrentFile, o2: TorrentFile): Int {
        val primary = prev.compare(o1, o2)
        // The wrapped comparator decides first; the episode number only breaks its ties.
        if (primary != 0) return primary
        // A missing episode sorts last among ties, e.g. E02, E10, then unnumbered.
        val a = parseRelease(o1.name).episode ?: Int.MAX_VALUE
        val b = parseRelease(o2.name).episode ?: Int.MAX_VALUE
        return compareValues(a, b)
    }
}
