package com.valronia.vidvault

import java.io.IOException

/**
 * Thrown when the server is reachable but doesn't have the requested title.
 */
internal class NotOnServer(message: String) : IOException(message)
