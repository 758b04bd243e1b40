/*
 * Carries one file's download row as display-ready values: text for sizes and speed, visibility
 * flags, and optional DlEvent actions that default to null.
 */
package com.valronia.downloads

data class FileProgressUi(
    val key: String,
    val index: Int,
    val name: String,
    val state: String,
    val percent: Int,
    val doneSize: String,
    val totalSize: String,
    val showSpeedLine: Boolean,
    val speedLine: String,
    val active: Boolean,
    val showMenu: Boolean,
    val playAction: DlEvent? = null,
    val pauseResumeAction: DlEvent? = null,
    val deleteAction: DlEvent? = null,
    val badge: String? = null,
)
