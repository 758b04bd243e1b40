package com.valronia.downloads

import java.io.File

/**
 * Only the name is compared, ignoring case, so same-named files in different folders tie.
 */
internal class FindVideosNameComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = (a as File).name.lowercase().compareTo((b as File).name.lowercase())
}
