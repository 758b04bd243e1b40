/*
 * Builds reusable button-content lambdas, each showing one string resource in the label-large text
 * style, and exposes them as shared values on one object.
 */
package com.valronia.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valronia.R

/**
 * Returns a RowScope lambda so it can be passed directly as a Material button's content slot; the
 * string is looked up only when that content is composed.
 */
private fun buttonContentText(resId: Int): @Composable RowScope.() -> Unit = {
    Text(stringResource(resId), style = MaterialTheme.typography.labelLarge)
}

object HomeScreenComposables {
    val playNowLabel: @Composable RowScope.() -> Unit = buttonContentText(R.string.home_play_now)
    val moreInfoLabel: @Composable RowScope.() -> Unit = buttonContentText(R.string.home_more_info)
    val whatsAppNoticeLabel: @Composable RowScope.() -> Unit = buttonContentText(R.string.home_notice_whatsapp)
    val closeNoticeLabel: @Composable RowScope.() -> Unit = buttonContentText(R.string.home_notice_close)
    val retryLabel: @Composable RowScope.() -> Unit = buttonContentText(R.string.home_retry)
}
