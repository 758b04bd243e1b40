/*
 * Lists exactly two tab choices, DOWNLOADS then LOCAL, in that declaration order.
 */
package com.valronia.downloads

enum class DlTab { DOWNLOADS, LOCAL }
