/*
 * Shows the feed held in HomeViewModel's state flow as a two-column staggered grid, and asks the
 * view model to refresh and page. Entering the screen starts a refresh. A scroll watcher calls
 * loadMore once the last visible cell reaches the last loaded item. With no items it shows a
 * spinner, an error with retry, or an empty hint.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tornelia.app.R

/** 首页 feed：双列瀑布流，滚到末尾加载更多。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onOpen: (Long) -> Unit) {
    // viewModel() takes the owner in scope, which is the per-user scope set up in TorneLiaApp, so
    // state outlives leaving this tab and `st.loaded` can already be true on return.
    val vm: HomeViewModel = viewModel()
    val st by vm.state.collectAsState()

    // First time: a visible refresh; shown again (back from detail, tab switch): a silent one.
    LaunchedEffect(Unit) { vm.refresh(silent = st.loaded) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { TextButton(onClick = { vm.refresh() }) { Text("刷新") } }
            )
        }
    ) { padding ->
        val gridState = rememberLazyStaggeredGridState()
        // 滚动到末尾时加载更多
        LaunchedEffect(gridState, st.items.size, st.hasMore) {
            // Keying on size and hasMore restarts the collector after each page, so the lambda
            // sees current state and re-checks even without new scrolling. Example: 20 items with
            // the last visible index 19 gives 19 >= 19 and loads more. The isNotEmpty guard stops
            // the default index 0 from matching an empty list.
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                .collect { last -> if (st.hasMore && st.items.isNotEmpty() && last >= st.items.size - 1) vm.loadMore() }
        }
        if (st.items.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when {
                    // Spinner comes before error, so during a retry the old error is hidden while
                    // the request runs.
                    st.refreshing || !st.loaded -> CircularProgressIndicator()
                    st.error != null -> {
                        Text(st.error ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { vm.refresh() }) { Text("重试") }
                    }
                    else -> Text("还没有笔记，去发布第一篇吧", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(padding),
                state = gridState,
                contentPadding = PaddingValues(8.dp),
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by id, so cells keep their place across refreshes; ids must be
                // unique because lazy layouts reject a repeated key.
                items(st.items, key = { it.id }) { post -> PostItem(post, onOpen) }
                // The footer spinner is one extra grid cell, shown for both refresh and paging.
                if (st.refreshing || st.loadingMore) item {
                    Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
    }
}
