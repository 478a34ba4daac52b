/*
 * Holds the screen state for a single post's detail view. It loads the post, pages through its
 * comments, and applies like, collect, follow, comment and delete actions. Each action runs in
 * viewModelScope, calls the API through safeApi, and on success writes either the server reply or
 * a local adjustment into one immutable State published through a StateFlow. Failures show up as a
 * toast message, which the UI clears with consumeToast. load must run first, because it sets the
 * post id that comment paging, sending and post deletion use.
 */
package com.tornelia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tornelia.app.data.model.CommentObj
import com.tornelia.app.data.model.CommentRequest
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.data.safeApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DetailViewModel : ViewModel() {

    data class State(
        val loading: Boolean = true,
        val detail: PostDetail? = null,
        val error: String? = null,
        val comments: List<CommentObj> = emptyList(),
        val commentCursor: String? = null,
        val hasMoreComments: Boolean = false,
        val loadingComments: Boolean = false,
        val replyTo: CommentObj? = null,      // null = 回复主贴
        val sending: Boolean = false,
        val confirmDeletePost: Boolean = false, // 删帖二次确认
        val postDeleted: Boolean = false,       // 删帖完成
        val toast: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set by load; stays 0 until then.
     */
    private var postId: Long = 0L
    /**
     * Keeps two comment page requests from overlapping. This matters because an append computes
     * its cursor from state that the other request has not updated yet.
     */
    private var commentBusy = false

    fun load(id: Long) {
        // Skips reloading the same post once its detail has loaded. After a failed load the detail
        // is still null, so retry goes through.
        if (postId == id && _state.value.detail != null) return
        postId = id
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            safeApi { ApiClient.api.postDetail(id) }
                .onSuccess { d -> _state.update { it.copy(loading = false, detail = d) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message) } }
            // Runs after the detail request finishes, whether it succeeded or failed, so comments
            // still load when the detail errors.
            loadComments(reset = true)
        }
    }

    fun retry() = load(postId)

    private suspend fun loadComments(reset: Boolean) {
        if (commentBusy) return
        commentBusy = true
        // A reset ignores the stored cursor and starts from the first page.
        val cursor = if (reset) null else _state.value.commentCursor
        _state.update { it.copy(loadingComments = true) }
        safeApi { ApiClient.api.comments(postId, cursor, 20) }
            .onSuccess { p ->
                _state.update {
                    // On append, items already present are dropped by id. For example, with
                    // existing ids {1,2} and a page of [2,3], the list becomes [1,2,3].
                    val merged = if (reset) p.items else {
                        val ids = it.comments.map { c -> c.id }.toSet()
                        it.comments + p.items.filter { c -> c.id !in ids }
                    }
                    it.copy(
                        comments = merged,
                        commentCursor = p.next_cursor,
                        hasMoreComments = p.has_more,
                        loadingComments = false,
                    )
                }
            }
            .onFailure { e -> _state.update { it.copy(loadingComments = false, toast = e.message) } }
        // Cleared after either outcome so later pages can load.
        commentBusy = false
    }

    fun loadMoreComments() {
        if (!_state.value.hasMoreComments) return
        viewModelScope.launch { loadComments(reset = false) }
    }

    fun toggleLike() {
        // The snapshot decides the direction: if the post is already liked, the code calls unlike.
        // The shown counts then come from the server reply.
        val d = _state.value.detail ?: return
        viewModelScope.launch {
            safeApi { if (d.liked) ApiClient.api.unlike(d.id) else ApiClient.api.like(d.id) }
                .onSuccess { r ->
                    _state.update { it.copy(detail = it.detail?.copy(liked = r.liked, like_count = r.like_count)) }
                }
                .onFailure { e -> _state.update { it.copy(toast = e.message) } }
        }
    }

    fun toggleCollect() {
        val d = _state.value.detail ?: return
        viewModelScope.launch {
            safeApi { if (d.collected) ApiClient.api.uncollect(d.id) else ApiClient.api.collect(d.id) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(detail = it.detail?.copy(
                            collected = r.collected, collect_count = r.collect_count,
                        ))
                    }
                }
                .onFailure { e -> _state.update { it.copy(toast = e.message) } }
        }
    }

    fun toggleFollow() {
        val d = _state.value.detail ?: return
        viewModelScope.launch {
            // The server reply is not used here. The flag is flipped locally from the snapshot
            // value.
            safeApi { if (d.followed_by_me) ApiClient.api.unfollow(d.author.id) else ApiClient.api.follow(d.author.id) }
                .onSuccess { _state.update { it.copy(detail = it.detail?.copy(followed_by_me = !d.followed_by_me)) } }
                .onFailure { e -> _state.update { it.copy(toast = e.message) } }
        }
    }

    /** 设置回复对象；null 表示回复主贴 */
    fun setReplyTo(c: CommentObj?) = _state.update { it.copy(replyTo = c) }

    fun sendComment(content: String) {
        val text = content.trim()
        // Blank text, or a send that is still in flight, is ignored.
        if (text.isEmpty() || _state.value.sending) return
        // Captured before launching, so changing the reply target during the request does not
        // affect it.
        val parentId = _state.value.replyTo?.id
        viewModelScope.launch {
            _state.update { it.copy(sending = true) }
            safeApi { ApiClient.api.addComment(postId, CommentRequest(text, parentId)) }
                .onSuccess { c ->
                    _state.update {
                        // Appends the returned comment at the end and adds one to the post's
                        // comment count. It also clears the reply target.
                        it.copy(
                            detail = it.detail?.copy(comment_count = it.detail.comment_count + 1),
                            comments = it.comments + c,
                            replyTo = null,
                            sending = false,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(sending = false, toast = e.message) } }
        }
    }

    // ── 评论删除 ─────────────
    fun deleteComment(id: Long) {
        viewModelScope.launch {
            safeApi { ApiClient.api.deleteComment(id) }
                .onSuccess {
                    // The count never drops below zero. If the deleted comment was the reply
                    // target, the target is cleared.
                    _state.update { st ->
                        st.copy(
                            detail = st.detail?.copy(comment_count = (st.detail.comment_count - 1).coerceAtLeast(0)),
                            comments = st.comments.filter { c -> c.id != id },
                            replyTo = if (st.replyTo?.id == id) null else st.replyTo,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(toast = e.message) } }
        }
    }

    // ── 删帖 ────
    fun askDeletePost() { _state.update { it.copy(confirmDeletePost = true) } }
    fun dismissDeletePost() { _state.update { it.copy(confirmDeletePost = false) } }
    /**
     * Closes the confirmation on both outcomes. postDeleted is set only on success.
     */
    fun deletePost() {
        viewModelScope.launch {
            safeApi { ApiClient.api.deletePost(postId) }
                .onSuccess { _state.update { it.copy(confirmDeletePost = false, postDeleted = true) } }
                .onFailure { e -> _state.update { it.copy(confirmDeletePost = false, toast = e.message) } }
        }
    }

    /**
     * Called by the UI after it shows a toast, so the message is not shown again.
     */
    fun consumeToast() = _state.update { it.copy(toast = null) }
}
