/*
 * Renders the catalog screen, which shows a search field above either a loading spinner or a
 * three-column poster grid. CatalogRoute connects a CatalogViewModel. It collects the view model's
 * state for rendering and forwards its effects to the caller. CatalogScreen is stateless and
 * reports user input upward as CatalogEvent values: keystrokes become QueryChanged and poster taps
 * become ItemClick. Which grid content appears (search results, anime sections or a plain list) is
 * chosen from flags and lists on CatalogUiState.
 */
package com.valronia.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valronia.R
import com.valronia.home.MediaItemUi
import com.valronia.ui.PosterCard
import com.valronia.ui.theme.glassStroke
import com.valronia.ui.theme.glassSurfaceSoft
import com.valronia.ui.theme.gold
import com.valronia.ui.theme.textMuted
import com.valronia.ui.theme.textPrimary

/**
 * Stateful entry point that binds the view model to the stateless CatalogScreen, passing
 * viewModel::onEvent so every UI event goes straight to the view model.
 */
@Composable
fun CatalogRoute(
    viewModel: CatalogViewModel,
    onEffect: (CatalogEffect) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so no state is collected while the screen is below the
    // started state; each new value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the view model, so effect collection runs once per view model instance and is
    // cancelled when this leaves composition or the instance changes.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { onEffect(it) }
    }
    CatalogScreen(
        state = state,
        onEvent = viewModel::onEvent,
        modifier = modifier,
    )
}

/**
 * Nothing is held locally: the text field is controlled, so typed text appears only after the view
 * model emits a state carrying the new query.
 */
@Composable
fun CatalogScreen(
    state: CatalogUiState,
    onEvent: (CatalogEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SearchField(
            query = state.query,
            onQueryChanged = { onEvent(CatalogEvent.QueryChanged(it)) },
        )

        // While loading, the whole grid is replaced by a centred spinner, but the search field
        // stays so the query can still be edited.
        if (state.loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = gold,
                )
            }
        } else {
            CatalogGrid(
                state = state,
                onEvent = onEvent,
            )
        }
    }
}

/**
 * Single-line controlled field in the theme's glass colours; each change is forwarded as-is, with
 * no trimming or debouncing here.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChanged,
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        placeholder = ComposableSingletons.searchHint,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {}),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedContainerColor = glassSurfaceSoft,
            unfocusedContainerColor = glassSurfaceSoft,
            cursorColor = gold,
            focusedBorderColor = glassStroke,
            unfocusedBorderColor = glassStroke,
            focusedPlaceholderColor = textMuted,
            unfocusedPlaceholderColor = textMuted,
        ),
    )
}

@Composable
private fun CatalogGrid(
    state: CatalogUiState,
    onEvent: (CatalogEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The navigation bar's bottom inset is added to a fixed 104dp so the last row can scroll clear
    // of it. With a 48dp bar, for example, the bottom padding is 152dp.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 12.dp,
            end = 12.dp,
            bottom = navBottom + 104.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Search mode and browse mode exclusive: when showSearchResults is set, only the results
        // header and state.items appear, even if the anime lists are filled.
        if (state.showSearchResults) {
            // A span of maxLineSpan covers all three columns, so a header takes its own row and
            // the posters after it start on a fresh row.
            item(
                key = "searchHeader",
                span = { GridItemSpan(maxLineSpan) },
                contentType = "header",
            ) {
                GridSectionTitle(
                    title = stringResource(R.string.catalog_results, state.searchLabel),
                )
            }
            // Keys carry an s: prefix plus the media type, so they differ from browse-mode keys
            // for the same item, and a movie and a series with equal ids stay distinct.
            items(
                count = state.items.size,
                key = { index ->
                    val ui = state.items[index]
                    "s:${ui.mediaType}:${ui.id}"
                },
                contentType = { "poster" },
            ) { index ->
                GridPoster(ui = state.items[index], onEvent = onEvent)
            }
        } else {
            // Each anime group is emitted with its header only when non-empty, so an empty group
            // leaves no bare title.
            if (state.animeMovies.isNotEmpty()) {
                item(
                    key = "hdr:movies",
                    span = { GridItemSpan(maxLineSpan) },
                    contentType = "header",
                    content = ComposableSingletons.animeMoviesTitle,
                )
                // These keys use only the id; the am: and as: prefixes keep the movie and series
                // groups from colliding with each other.
                items(
                    count = state.animeMovies.size,
                    key = { index -> "am:${state.animeMovies[index].id}" },
                    contentType = { "poster" },
                ) { index ->
                    GridPoster(ui = state.animeMovies[index], onEvent = onEvent)
                }
            }
            if (state.animeSeries.isNotEmpty()) {
                item(
                    key = "hdr:series",
                    span = { GridItemSpan(maxLineSpan) },
                    contentType = "header",
                    content = ComposableSingletons.animeSeriesTitle,
                )
                items(
                    count = state.animeSeries.size,
                    key = { index -> "as:${state.animeSeries[index].id}" },
                    contentType = { "poster" },
                ) { index ->
                    GridPoster(ui = state.animeSeries[index], onEvent = onEvent)
                }
            }
            // An toàn nếu cả hai nhóm đều rỗng
            if (state.animeMovies.isEmpty() && state.animeSeries.isEmpty()) {
                // Headerless fallback list whose keys are mediaType:id without the s: prefix, so
                // they never match the search-mode keys.
                items(
                    count = state.items.size,
                    key = { index ->
                        val ui = state.items[index]
                        "${ui.mediaType}:${ui.id}"
                    },
                    contentType = { "poster" },
                ) { index ->
                    GridPoster(ui = state.items[index], onEvent = onEvent)
                }
            }
        }
    }
}

/**
 * The click sends the whole MediaItemUi, leaving navigation to whoever handles ItemClick.
 */
@Composable
private fun GridPoster(ui: MediaItemUi, onEvent: (CatalogEvent) -> Unit) {
    PosterCard(
        title = ui.title,
        posterUrl = ui.posterUrl,
        rating = ui.rating,
        year = ui.year,
        onClick = { onEvent(CatalogEvent.ItemClick(ui)) },
    )
}

/**
 * Bold gold heading used for grid headers, internal so other files in the module can reuse it.
 */
@Composable
internal fun GridSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = gold,
        textAlign = TextAlign.Start,
    )
}
