package com.valronia.downloads

import java.io.File

// Play folder: files by name A-Z, case-insensitive.
internal class PlayFolderNameComparator : Comparator<File> {
  /**
   * Only the name is compared, so equal names in different directories tie.
   */
  override fun compare(a: File, b: File): Int =
    a.name.lowercase().compareTo(b.name.lowercase())
}
