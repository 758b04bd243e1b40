/*
 * Three priority levels a file can take, with ordinals 0, 1 and 2 in declaration order.
 */
package com.sydafen.torrentmanager

enum class FilePriority {
    IGNORE,
    NORMAL,
    HIGH
}
