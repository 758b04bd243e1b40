/*
 * Holds one published update entry that UpdateChecker parses from updates.json.
 */
package com.valronia

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val releaseDate: String,
    val apkUrl: String,
    val changes: List<String>
)
