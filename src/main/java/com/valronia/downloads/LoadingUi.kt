/*
 * Holds a list of tips plus a tipIndex into it; copy() can change the index alone.
 */
package com.valronia.downloads

data class LoadingUi(val tipIndex: Int, val tips: List<String>)
