/*
 * Pairs a source string with an id; equality compares both values.
 */
package com.sydafen.sportmanager

data class Source(val source: String, val id: String)
