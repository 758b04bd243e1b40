package com.valronia.downloads

import java.io.File

// Play folder: files by name A-Z, case-insensitive.
internal class PlayFolderNameComparator<T> : Comparator<T> {
  /**
   * Only the name is compared, so equal names in different directories tie.
   */
  override fun compare(a: T, b: T): Int =
    (a as File).name.lowercase().compareTo((b as File).name.lowercase())
}
