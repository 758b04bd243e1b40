package com.valronia.videoplayer

// Default content type for track list items: always null.
object TrackListNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
