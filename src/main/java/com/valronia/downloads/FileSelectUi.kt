/*
 * Immutable row state pairing a file's index, name, display size and checked flag.
 */
package com.valronia.downloads

data class FileSelectUi(val index: Int, val name: String, val size: String, val checked: Boolean)
