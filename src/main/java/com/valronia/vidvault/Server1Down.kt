package com.valronia.vidvault

import java.io.IOException

/**
 * Thrown when Server 1 is unreachable or failing — the distinct
 * "server is down" signal.
 */
class Server1Down(
    message: String = "Nothing Server 1 is currently down.",
) : IOException(message)
