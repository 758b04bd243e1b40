package com.valronia

/**
 * Result of [UpdateChecker.checkDetailed]: separates "up to date" from
 * "couldn't check" (e.g. no connection).
 *
 *  * [Available] - a publication with a versionCode above the installed one.
 *  * [UpToDate]  - verification completed and the installed version is current. [latest]
 *    is the most recent published entry (can be null if updates.json is empty).
 *  * [Failed]    - the request failed (no network, invalid JSON, etc.).
 */
sealed class UpdateResult {
    /**
     * info.versionCode is always strictly greater than the installed versionCode.
     */
    data class Available(val info: UpdateInfo) : UpdateResult()
    /**
     * latest, when present, has a versionCode at or below the installed one.
     */
    data class UpToDate(val latest: UpdateInfo?) : UpdateResult()
    /**
     * This carries no detail. The cause is only logged.
     */
    object Failed : UpdateResult()
}
