package com.valronia.home

/** What tapping a Watching card should do. */
sealed interface WatchingTarget {
    /**
     * Carries only a title, no URI.
     */
    data class OpenDownloads(val title: String) : WatchingTarget
    /**
     * Holds the URI as a String; callers must parse it.
     */
    data class Resume(val uriString: String, val title: String) : WatchingTarget
}
