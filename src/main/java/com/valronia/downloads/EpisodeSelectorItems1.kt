package com.valronia.downloads

/**
 * Returns null for every argument, so no item gets a distinct value.
 */
object EpisodeSelectorItems1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
