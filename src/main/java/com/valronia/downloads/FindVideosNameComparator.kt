/*
 * Orders files by lowercased name; the path and parent folder are ignored.
 */
package com.valronia.downloads

import java.io.File

internal class FindVideosNameComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
