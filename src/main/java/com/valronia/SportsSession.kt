package com.valronia

import com.sydafen.sportmanager.Match

/**
 * In-memory hand-off of the [Match] the user tapped on the list screen to the
 * match screen.
 */
object SportsSession {
    /**
     * Volatile makes a write visible to reads on other threads.
     */
    @Volatile var selected: Match? = null
}
