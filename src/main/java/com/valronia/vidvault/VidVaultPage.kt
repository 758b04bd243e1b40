/*
 * Pairs a page's type and internal id with its offered quality options.
 */
package com.valronia.vidvault

data class VidVaultPage(
    val type: String,
    val internalId: String,
    val qualities: List<String>
)
