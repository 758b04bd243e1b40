/*
 * Immutable snapshot of one download job, with derived pending and progress values.
 */
package com.valronia.vidvault

data class VidVaultJob(
    val id: String,
    val pageTitle: String,
    val displayTitle: String,
    val type: String,
    val mediaId: Int,
    val sourceId: String,
    val internalId: String,
    val season: Int?,
    val episode: Int?,
    val quality: String,
    val status: Status,
    val bytes: Long,
    val total: Long,
    val speed: Long,
    val outputPath: String,
    val error: String?
) {
    /**
     * True only for QUEUED or DOWNLOADING; PAUSED counts as inactive.
     */
    val isActive: Boolean
        get() = status == Status.QUEUED || status == Status.DOWNLOADING

    /**
     * Whole-number progress: 250 of 1000 bytes gives 25; a total of zero or less gives 0, and
     * overshoot clamps to 100.
     */
    val percent: Int
        get() =
            if (total > 0L) {
                ((bytes * 100L) / total).toInt().coerceIn(0, 100)
            } else {
                0
            }

    enum class Status {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        DONE,
        FAILED
    }
}
