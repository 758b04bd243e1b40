/*
 * Holds the downloads screen's fixed pieces of composable content as lambdas: a loading row for a
 * lazy list, menu item labels, action button labels, and a tutorial's title, scrollable body and
 * two button labels. Callers pass these values into composable slots.
 */
package com.valronia.downloads

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.valronia.R
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted

/**
 * Properties of an object are initialised once, so each lambda is a single shared instance rather
 * than a new one per call site.
 */
internal object ComposableSingletons {
    /**
     * The LazyItemScope receiver means this lambda can only be invoked inside a lazy list item.
     */
    val loadingItem: @Composable (LazyItemScope.() -> Unit) = { EmptyLine(stringResource(R.string.dl_local_loading)) }
    /**
     * The RowScope receiver matches the content slot of row-based buttons.
     */
    val helpButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.dl_help_button), style = MaterialTheme.typography.labelLarge) }
    val playMenuItem: @Composable (() -> Unit) = { Text(stringResource(R.string.dl_menu_play)) }
    val deleteMenuItem: @Composable (() -> Unit) = { Text(stringResource(R.string.dl_menu_delete)) }
    /**
     * Renders the same string as playMenuItem but is a separate instance.
     */
    val playDownloadItem: @Composable (() -> Unit) = { Text(stringResource(R.string.dl_menu_play)) }
    val viewFilesMenuItem: @Composable (() -> Unit) = { Text(stringResource(R.string.dl_menu_view_files)) }
    /**
     * Gold bold text sets off the delete action against the muted cancel label below.
     */
    val deleteButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.dl_delete), color = gold, fontWeight = FontWeight.Bold) }
    val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.dl_cancel), color = textMuted) }
    val tutorialTitleText: @Composable (() -> Unit) = { Text(stringResource(R.string.dl_tutorial_title), color = gold, fontWeight = FontWeight.Bold) }
    /**
     * The scroll state is remembered, so scroll position survives recomposition. The three
     * sections stack in the order movies, TV, help.
     */
    val tutorialContent: @Composable (() -> Unit) = { Column(modifier = Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start, content = {
         TutorialSection(stringResource(R.string.dl_tutorial_movies_title), stringResource(R.string.dl_tutorial_movies_body))
         TutorialSection(stringResource(R.string.dl_tutorial_tv_title), stringResource(R.string.dl_tutorial_tv_body))
         TutorialSection(stringResource(R.string.dl_tutorial_help_title), stringResource(R.string.dl_tutorial_help_body))
    }) }
    /**
     * Uses the same gold-bold versus muted styling as the delete and cancel pair.
     */
    val whatsappTutorialText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.dl_tutorial_whatsapp), color = gold, fontWeight = FontWeight.Bold) }
    val closeTutorialText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.dl_tutorial_close), color = textMuted) }
}
