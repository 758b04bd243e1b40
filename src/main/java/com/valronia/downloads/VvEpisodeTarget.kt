/*
 * Pairs an episode number with its show title and quality strings; private, so visible only within
 * this file.
 */
package com.valronia.downloads

private data class VvEpisodeTarget(
  val episode: Int,
  val showTitle: String,
  val qualities: List<String>
)
