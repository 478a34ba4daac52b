/*
 * Holds the profile screen's state in one StateFlow: a tab selector, two paged card lists (the
 * user's posts and collects), a saving flag and a one-shot toast. load sets the user id and fills
 * both lists. setTab and onReenter refetch the visible tab's first page, and loadMore appends the
 * next page from the stored cursor. updateProfile can first check and upload a new avatar through
 * a presigned URL, then sends the edit and passes the returned user to SessionManager. Failures
 * become toast text, which the UI clears with consumeToast.
 */
package com.tornelia.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tornelia.app.data.ApiException
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.model.PostCard
import com.tornelia.app.data.model.PresignRequest
import com.tornelia.app.data.model.UpdateMeRequest
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.data.safeApi
import com.tornelia.app.upload.ProgressRequestBody
import com.tornelia.app.upload.Uploader
import com.tornelia.app.util.MediaUtils
import com.tornelia.app.util.Urls
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val resolver get() = getApplication<Application>().contentResolver

    /**
     * Tab 0 means posts and any other value means collects, as every tab check is `== 0` or else.
     * Each list starts with hasMore true and a null cursor, so loadMore does nothing until a
     * refresh has stored a cursor.
     */
    data class State(
        val tab: Int = 0, // 0 作品 1 收藏
        val posts: List<PostCard> = emptyList(),
        val postsCursor: String? = null,
        val postsHasMore: Boolean = true,
        val postsLoading: Boolean = false,
        val collects: List<PostCard> = emptyList(),
        val collectsCursor: String? = null,
        val collectsHasMore: Boolean = true,
        val collectsLoading: Boolean = false,
        val saving: Boolean = false,
        val toast: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state = _state.asStateFlow()

    /**
     * Zero means no user has been loaded, and every refresh returns early while it stays zero.
     */
    private var uid: Long = 0
    // One flag a list, so loading one tab never blocks the other.
    private var postsBusy = false
    private var collectsBusy = false

    fun load(userId: Long) {
        // Reloading is skipped only for the same id with at least one non-empty list, so a new id
        // or two empty lists refresh both tabs.
        if (uid == userId && (_state.value.posts.isNotEmpty() || _state.value.collects.isNotEmpty())) return
        uid = userId
        refreshPosts()
        refreshCollects()
    }

    fun setTab(i: Int) {
        _state.update { it.copy(tab = i) }
        // Every tab switch refetches the first page of the chosen list, replacing it rather than
        // appending.
        if (i == 0) refreshPosts() else refreshCollects()
    }

    /** 刷新当前 tab */
    fun onReenter() {
        if (uid == 0L) return
        if (_state.value.tab == 0) refreshPosts() else refreshCollects()
    }

    fun refreshPosts() {
        // The flag is set before launch and cleared after the request ends either way, so a second
        // refresh or a loadMore on this list returns while one is in flight.
        if (postsBusy || uid == 0L) return
        postsBusy = true
        viewModelScope.launch {
            _state.update { it.copy(postsLoading = true) }
            safeApi { ApiClient.api.userPosts(uid, null, 20) }
                .onSuccess { p ->
                    _state.update {
                        // A first page replaces the list, cursor and hasMore outright.
                        it.copy(posts = p.items, postsCursor = p.next_cursor,
                            postsHasMore = p.has_more, postsLoading = false)
                    }
                }
                .onFailure { e -> _state.update { it.copy(postsLoading = false, toast = e.message) } }
            postsBusy = false
        }
    }

    fun refreshCollects() {
        if (collectsBusy || uid == 0L) return
        collectsBusy = true
        viewModelScope.launch {
            _state.update { it.copy(collectsLoading = true) }
            // Unlike userPosts, this call takes no uid, so uid here only gates the request.
            safeApi { ApiClient.api.myCollects(null, 20) }
                .onSuccess { p ->
                    _state.update {
                        it.copy(collects = p.items, collectsCursor = p.next_cursor,
                            collectsHasMore = p.has_more, collectsLoading = false)
                    }
                }
                .onFailure { e -> _state.update { it.copy(collectsLoading = false, toast = e.message) } }
            collectsBusy = false
        }
    }

    fun loadMore() {
        val s = _state.value
        if (s.tab == 0) {
            // The cursor sent is the one in snapshot s, taken before the coroutine starts.
            if (postsBusy || !s.postsHasMore || s.postsCursor == null) return
            postsBusy = true
            viewModelScope.launch {
                _state.update { it.copy(postsLoading = true) }
                safeApi { ApiClient.api.userPosts(uid, s.postsCursor, 20) }
                    .onSuccess { p ->
                        _state.update { st ->
                            val known = st.posts.map { it.id }.toSet()
                            // Ids already shown are dropped, e.g. with ids 1..20 held and a page
                            // of 19..38 returned, only 21..38 are appended.
                            st.copy(posts = st.posts + p.items.filter { it.id !in known },
                                postsCursor = p.next_cursor, postsHasMore = p.has_more, postsLoading = false)
                        }
                    }
                    .onFailure { e -> _state.update { it.copy(postsLoading = false, toast = e.message) } }
                postsBusy = false
            }
        } else {
            if (collectsBusy || !s.collectsHasMore || s.collectsCursor == null) return
            collectsBusy = true
            viewModelScope.launch {
                _state.update { it.copy(collectsLoading = true) }
                safeApi { ApiClient.api.myCollects(s.collectsCursor, 20) }
                    .onSuccess { p ->
                        _state.update { st ->
                            val known = st.collects.map { it.id }.toSet()
                            st.copy(collects = st.collects + p.items.filter { it.id !in known },
                                collectsCursor = p.next_cursor, collectsHasMore = p.has_more, collectsLoading = false)
                        }
                    }
                    .onFailure { e -> _state.update { it.copy(collectsLoading = false, toast = e.message) } }
                collectsBusy = false
            }
        }
    }

    /** 编辑资料：可选上传新头像 + 昵称/简介 */
    fun updateProfile(nickname: String, bio: String, avatarUri: Uri?) {
        // Returns while a save is still marked in progress.
        if (_state.value.saving) return
        viewModelScope.launch {
            _state.update { it.copy(saving = true) }
            try {
                var avatarKey: String? = null
                if (avatarUri != null) {
                    // A null MIME type counts as unsupported and ends the save with that error as
                    // the toast.
                    val mime = MediaUtils.mimeOf(resolver, avatarUri, false)
                        ?: throw ApiException(0, "头像格式不支持（仅限 jpg/png/webp/gif）")
                    val size = MediaUtils.sizeOf(resolver, avatarUri)
                    if (size <= 0) throw ApiException(0, "头像无法读取")
                    // The limit is 20 × 1024 × 1024 = 20,971,520 bytes; the L literal keeps the
                    // product a Long.
                    if (size > 20L * 1024 * 1024) throw ApiException(0, "头像超过20MB限制")
                    val fname = MediaUtils.displayName(resolver, avatarUri) ?: "avatar.jpg"
                    val presign = ApiClient.api.presign(PresignRequest("avatar", fname, mime, size))
                    // The stream is opened by a lambda when the body is written, raising the
                    // unreadable-avatar error if the resolver returns null; the progress callback
                    // ignores its values.
                    val body = ProgressRequestBody(size, mime,
                        { resolver.openInputStream(avatarUri) ?: throw ApiException(0, "头像无法读取") }) { _, _ -> }
                    Uploader.put(Urls.fix(presign.upload_url)!!, presign.headers, body)
                    // The key is kept only after the upload returns, so updateMe refers to an
                    // uploaded object.
                    avatarKey = presign.key
                }
                // A blank nickname is sent as null; the bio is always sent trimmed, even if empty;
                // avatarKey stays null without a new avatar.
                val updated = ApiClient.api.updateMe(
                    UpdateMeRequest(
                        nickname.trim().takeIf { it.isNotBlank() },
                        bio.trim(),
                        avatarKey
                    )
                )
                SessionManager.updateUser(updated)
                _state.update { it.copy(saving = false, toast = "资料已更新") }
            } catch (e: Exception) {
                // Any exception from validation, presign, upload or update clears saving and shows
                // its message, or a generic failure text when it has none.
                _state.update { it.copy(saving = false, toast = e.message ?: "保存失败") }
            }
        }
    }

    /**
     * Delegates to SessionManager; TorneLiaApp clears this view model with the user's scope at log out.
     */
    fun logout() = SessionManager.logout()

    /**
     * Clears the toast so later state emissions no longer carry the message.
     */
    fun consumeToast() = _state.update { it.copy(toast = null) }
}
