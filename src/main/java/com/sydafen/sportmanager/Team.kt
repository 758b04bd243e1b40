/*
 * Immutable team record of a name and badge string, compared by value.
 */
package com.sydafen.sportmanager

data class Team(
    val name: String,
    val badge: String
)
