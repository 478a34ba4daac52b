/*
 * Pages the home feed by cursor, 20 items per request, and publishes the result as a StateFlow of
 * State. refresh fetches the first page and replaces the items. loadMore appends the page at
 * nextCursor, dropping items whose id is already listed. A shared busy flag lets only one request
 * run at a time, so calls made while one is in flight are ignored rather than queued.
 */
package com.tornelia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tornelia.app.data.safeApi
import com.tornelia.app.data.model.PostCard
import com.tornelia.app.data.remote.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 首页 feed 的游标分页 ViewModel。*/
class HomeViewModel : ViewModel() {
    data class State(
        val items: List<PostCard> = emptyList(),
        val refreshing: Boolean = false,
        val loadingMore: Boolean = false,
        val nextCursor: String? = null,
        val hasMore: Boolean = true,
        val loaded: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * Guards both refresh and loadMore; it is set before launching and cleared once the request
     * has succeeded or failed.
     */
    private var busy = false

    /** silent 为 true 时不显示刷新状态；仅成功才替换列表，失败保留旧内容。*/
    fun refresh(silent: Boolean = false) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            if (!silent) _state.update { it.copy(refreshing = true, error = null) }
            safeApi { ApiClient.api.feed(null, 20) }
                .onSuccess { p ->
                    _state.update {
                        it.copy(items = p.items, nextCursor = p.next_cursor, hasMore = p.has_more, refreshing = false, loaded = true)
                    }
                }
                .onFailure { e -> _state.update { it.copy(refreshing = false, loaded = true, error = e.message) } }
            busy = false
        }
    }

    fun loadMore() {
        val s = _state.value
        // Returns early when the feed is exhausted or no cursor exists yet, for example before the
        // first refresh.
        if (busy || !s.hasMore || s.nextCursor == null) return
        busy = true
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            safeApi { ApiClient.api.feed(s.nextCursor, 20) }
                .onSuccess { p ->
                    _state.update { st ->
                        val seen = st.items.map { it.id }.toSet()
                        st.copy(
                            items = st.items + p.items.filter { it.id !in seen },
                            nextCursor = p.next_cursor,
                            hasMore = p.has_more,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loadingMore = false, error = e.message) } }
            busy = false
        }
    }
}
