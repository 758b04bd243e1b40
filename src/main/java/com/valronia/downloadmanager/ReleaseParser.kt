/*
 * Classifies torrent titles with regexes, tried in a fixed order so that the first match decides
 * the kind. The file also extracts the resolution tag, formats sizes, and matches titles to shows
 * while ignoring case and punctuation.
 */
package com.valronia.downloadmanager

private val RE_EPISODE = Regex("\\bS(\\d{1,2})[ ._-]?E(\\d{1,3})\\b", RegexOption.IGNORE_CASE)
/**
 * The lookahead skips season tags followed by an episode, such as S01 E02 or S01.E02.
 */
private val RE_SEASON = Regex("\\b(?:S(\\d{1,2})|Season[ ._]?(\\d{1,2}))\\b(?![ ._-]?E\\d)", RegexOption.IGNORE_CASE)
private val RE_RANGE = Regex("\\bS\\d{1,2}[ ._-]?(?:-|to)[ ._-]?S?\\d{1,2}\\b", RegexOption.IGNORE_CASE)
private val RE_QUALITY = Regex("\\b(2160p|1440p|1080p|720p|480p)\\b", RegexOption.IGNORE_CASE)

/** Classify a torrent title. Single episode > multi-season > season pack > unknown. */
fun parseRelease(title: String): ParsedRelease {
    RE_EPISODE.find(title)?.let {
        return ParsedRelease(ReleaseKind.EPISODE, it.groupValues[1].toInt(), it.groupValues[2].toInt())
    }
    // This check runs before RE_SEASON, which would read S01-S03 as a pack of season 1.
    if (RE_RANGE.containsMatchIn(title)) return ParsedRelease(ReleaseKind.MULTI_SEASON, null, null)
    RE_SEASON.find(title)?.let { m ->
        val s = m.groupValues[1].ifEmpty { m.groupValues[2] }.toInt()
        return ParsedRelease(ReleaseKind.SEASON_PACK, s, null)
    }
    return ParsedRelease(ReleaseKind.UNKNOWN, null, null)
}

fun qualityOf(title: String): String = RE_QUALITY.find(title)?.value?.lowercase() ?: "unknown"

fun prettySize(bytes: Long): String {
    if (bytes <= 0) return "—"
    val gb = bytes / (1024.0 * 1024.0 * 1024.0)
    // Sizes use binary units, so 536870912 bytes gives "512 MB" and 1.5 GiB gives "1.50 GB".
    return if (gb >= 1) "%.2f GB".format(gb) else "%.0f MB".format(bytes / (1024.0 * 1024.0))
}

private fun normalize(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

/** Does this torrent's release name plausibly belong to [showTitle]? */
fun matchesShow(torrentTitle: String, showTitle: String): Boolean =
    normalize(torrentTitle).contains(normalize(showTitle))
