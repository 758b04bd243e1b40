package com.valronia.downloads

/**
 * Default content type of the quality list items: always `null`.
 * Stateless, so a single instance.
 */
internal object NullContentType : (Any?) -> Nothing? {

    /**
     * A null type puts every item in one shared reuse group.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
