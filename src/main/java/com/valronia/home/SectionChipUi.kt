/*
 * Pairs a chip's label string resource with its navigation action id.
 */
package com.valronia.home

import androidx.annotation.IdRes
import androidx.annotation.StringRes

data class SectionChipUi(
    @param:StringRes val labelRes: Int,
    @param:IdRes val actionId: Int,
)
