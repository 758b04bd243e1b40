package com.valronia.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.valronia.R
import com.valronia.ui.theme.textMuted

// Shared composable lambdas used by the catalog screen.
internal object ComposableSingletons {

  // Placeholder shown in the search field.
  val searchHint: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.catalog_search_hint),
        color = textMuted)
  }

  // Grid header above the anime movies section.
  val animeMoviesTitle: @Composable LazyGridItemScope.() -> Unit = {
    GridSectionTitle(title = stringResource(R.string.catalog_anime_movies))
  }

  // Grid header above the anime series section.
  val animeSeriesTitle: @Composable LazyGridItemScope.() -> Unit = {
    GridSectionTitle(title = stringResource(R.string.catalog_anime_series))
  }
}
