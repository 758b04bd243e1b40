package com.valronia

// Composes a secondary ordering so equal primary comparisons still produce a
// deterministic order driven by filename.
class NameThenComparator(
    private val prev: Comparator<TorrentFile>,
) : Comparator<TorrentFile> {
    override fun compare(o1: TorrentFile, o2: TorrentFile): Int {
        val primary = prev.compare(o1, o2)
        if (primary != 0) return primary
        // This is a plain text comparison that ignores case, so "E10" sorts before "E2".
        return compareValues(o1.name.lowercase(), o2.name.lowercase())
    }
}
