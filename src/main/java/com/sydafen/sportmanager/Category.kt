package com.sydafen.sportmanager

/** A list filter of the sports screen: a genre id, or a special query such as "channels". */
data class Category(val id: String, val name: String)
