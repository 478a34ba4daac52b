/*
 * Renders one post's detail page: a media header (a video player or a swipeable image pager), the
 * title, author and counters block, a paged comment list, and a comment box pinned to the bottom.
 * All data comes from the DetailViewModel state flow and the SessionManager auth flow. The UI only
 * reads that state and forwards taps to view-model methods. Three effects connect state changes to
 * side effects: loading when postId changes, leaving the screen once the post is deleted, and
 * showing then consuming one-off toast messages.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.model.CommentObj
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.util.formatTime
import com.tornelia.app.util.Urls

/**
 * 笔记详情：媒体区（视频 ExoPlayer / 图片 Pager）+ 互动 + 底部评论输入，评论可「回复」。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(postId: Long, onBack: () -> Unit) {
    // The key gives each post id its own ViewModel instance in the current store owner, so opening
    // post 7 and then post 9 does not reuse post 7's state.
    val vm: DetailViewModel = viewModel(key = "detail-$postId")
    val st by vm.state.collectAsState()
    val auth by SessionManager.state.collectAsState()
    // This is null when the session is not LoggedIn, so every ownership check below reads as "not
    // mine" for guests.
    val me = (auth as? AuthState.LoggedIn)?.user

    // The draft text lives in plain remember, not in the view model, so it is not kept across a
    // configuration change.
    var input by remember { mutableStateOf("") }
    val snackbarHost = remember { SnackbarHostState() }

    // This is keyed on postId, so it runs on first composition and again only if the same screen
    // is recomposed with a different id.
    LaunchedEffect(postId) { vm.load(postId) }
    // The effect restarts whenever postDeleted changes, and onBack is called only on the change to
    // true.
    LaunchedEffect(st.postDeleted) { if (st.postDeleted) onBack() }
    // showSnackbar suspends until the snackbar is gone, so consumeToast runs only afterwards. If
    // toast changes while one is showing, this coroutine is cancelled and the earlier message is
    // never consumed here.
    LaunchedEffect(st.toast) {
        st.toast?.let { snackbarHost.showSnackbar(it); vm.consumeToast() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("笔记详情", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("返回") }
                },
                actions = {
                    val isMyPost = st.detail?.let { me != null && me.id == it.author.id }
                    if (isMyPost == true) {
                        // Tapping here only asks the view model. The post is actually deleted from
                        // the confirm button of the dialog at the end of this function.
                        IconButton(onClick = { vm.askDeletePost() }) {
                            Icon(Icons.Default.Delete, contentDescription = "删除笔记")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) }
    ) { padding ->
        val d = st.detail
        // Branch order matters. A loading flag wins even if an older detail is still in state, and
        // the error view appears only once loading is false with no detail.
        when {
            st.loading -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }

            d == null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null error falls back to the generic "加载失败" text.
                Text(st.error ?: "加载失败", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { vm.retry() }) { Text("重试") }
            }

            else -> Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) lets the list take all the height left over after the input surface,
                // so the composer stays at the bottom and only the list scrolls.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    item { MediaSection(d = d) }
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(d.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // A null, empty or whitespace-only subject shows no tag chip. For
                            // example, "travel" is rendered as "#travel".
                            d.subject?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.height(4.dp))
                                Surface(tonalElevation = 1.dp, shape = RoundedCornerShape(8.dp)) {
                                    Text(
                                        "#$it",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                                    )
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(d.author.avatar_url, size = 36.dp, name = d.author.nickname)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(d.author.nickname, style = MaterialTheme.typography.labelLarge)
                                    Text(
                                        formatTime(d.created_at),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                // The label shows the follow state held in the detail. The button
                                // is offered even when the author is the current user.
                                TextButton(onClick = { vm.toggleFollow() }) {
                                    Text(if (d.followed_by_me) "已关注" else "关注")
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // A null body is shown as an empty string.
                            Text(d.content ?: "", style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(10.dp))
                            Row {
                                // The filled red heart and the count both come from the current
                                // detail, so they change only when the view model publishes a new
                                // detail.
                                TextButton(onClick = { vm.toggleLike() }) {
                                    Icon(
                                        if (d.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                        contentDescription = "点赞",
                                        tint = if (d.liked) Color.Red else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text("${d.like_count}")
                                }
                                TextButton(onClick = { vm.toggleCollect() }) {
                                    Icon(
                                        if (d.collected) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                        contentDescription = "收藏",
                                        tint = if (d.collected) MaterialTheme.colorScheme.primary
                                               else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text("${d.collect_count}")
                                }
                                Spacer(Modifier.width(4.dp))
                                // The comment counter is display-only, with no click handler,
                                // unlike the like and collect buttons.
                                Icon(
                                    Icons.Outlined.ChatBubbleOutline,
                                    contentDescription = "评论",
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(Modifier.width(4.dp))
                                Text("${d.comment_count}")
                            }
                        }
                    }
                    item { HorizontalDivider() }
                    // The "no comments" message needs both an empty list and no comment load in
                    // flight. This keeps it from flashing while the first page is still loading.
                    if (st.comments.isEmpty() && !st.loadingComments) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                                Text("暂无评论，来抢沙发吧", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    // Comment ids are used as lazy-list keys. Compose requires these keys to be
                    // unique, so a duplicate id in st.comments fails at layout time.
                    items(st.comments, key = { it.id }) { c ->
                        CommentRow(
                            c = c,
                            isMine = me?.id == c.author.id,
                            onReply = { vm.setReplyTo(c) },
                            onDelete = { vm.deleteComment(c.id) }
                        )
                        HorizontalDivider()
                    }
                    // The footer is present only while more pages exist. During a load it switches
                    // its label but stays clickable.
                    if (st.hasMoreComments) {
                        item {
                            TextButton(
                                onClick = { vm.loadMoreComments() },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(if (st.loadingComments) "加载中…" else "加载更多评论")
                            }
                        }
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }

                // 评论输入
                Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        // The reply banner appears only while a reply target is set. Cancelling
                        // clears the target but keeps the typed text.
                        st.replyTo?.let { target ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "回复 @${target.author.nickname}",
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1
                                )
                                TextButton(onClick = { vm.setReplyTo(null) }) { Text("取消回复") }
                            }
                            Spacer(Modifier.height(4.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The field grows to at most 4 visible lines and then scrolls inside
                            // itself.
                            OutlinedTextField(
                                value = input,
                                onValueChange = { input = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text(if (st.replyTo != null) "写下你的回复…" else "说点什么…") },
                                singleLine = false,
                                maxLines = 4
                            )
                            Spacer(Modifier.width(8.dp))
                            // Whitespace-only drafts cannot be sent. The text is trimmed, so "  hi
                            // " goes out as "hi". The field is cleared as soon as sendComment is
                            // called, not when the send completes.
                            Button(
                                enabled = input.isNotBlank() && !st.sending,
                                onClick = {
                                    vm.sendComment(input.trim())
                                    input = ""
                                }
                            ) {
                                // While sending, the spinner replaces the label and the button is
                                // disabled by the enabled condition above.
                                if (st.sending) {
                                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                } else Text("发送")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold content, so it can appear over any of the three
    // branches. Dismissing it by tapping outside and pressing Cancel call the same method.
    if (st.confirmDeletePost) {
        AlertDialog(
            onDismissRequest = { vm.dismissDeletePost() },
            confirmButton = { TextButton(onClick = { vm.deletePost() }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { vm.dismissDeletePost() }) { Text("取消") } },
            title = { Text("删除这篇笔记？") },
            text = { Text("删除后无法恢复。") }
        )
    }
}

/**
 * Renders nothing when no usable media exists. A "video" post needs a video-kind item with a URL
 * that Urls.fix accepts, and any other type needs at least one image-kind item.
 */
@Composable
private fun MediaSection(d: PostDetail) {
    if (d.type == "video") {
        // Only the first video item is played. Returning from a composable simply emits nothing
        // for this slot.
        val vid = d.media.firstOrNull { it.kind == "video" } ?: return
        val ctx = LocalContext.current
        val videoUrl = Urls.fix(vid.url) ?: return
        // A new ExoPlayer is built only when the fixed URL changes. prepare() starts buffering,
        // but playback waits for a play() call.
        val player = remember(videoUrl) {
            ExoPlayer.Builder(ctx).build().apply {
                setMediaItem(MediaItem.fromUri(videoUrl))
                prepare()
            }
        }
        // This state is remembered without a key, so it survives a player swap. The listener
        // attached below keeps it in step with the player.
        val playingState = remember { mutableStateOf(false) }
        val playing by playingState
        // playing mirrors ExoPlayer's isPlaying. On dispose, or when a new player replaces this
        // one, the listener is detached and the player released.
        DisposableEffect(player) {
            // DisposableEffect must return a DisposableEffectResult, and PlayerDisposable is that
            // result, so its dispose runs when the key player changes or this leaves composition.
            val listener = MediaListener(playingState)
            player.addListener(listener)
            PlayerDisposable(player, listener)
        }
        Box(
            Modifier.fillMaxWidth().height(420.dp).background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs once per AndroidView instance. The PlayerView is bound to the
            // player present at that first composition, with the built-in transport controls
            // turned on.
            AndroidView(
                factory = { c ->
                    PlayerView(c).apply {
                        this.player = player
                        useController = true
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // 没播放时，用视频封面或笔记封面盖在上层（点击播放）
            if (!playing) {
                // The video's own cover is preferred, with the post cover as the fallback. Each
                // goes through Urls.fix, so a null result moves on to the next choice.
                val posterUrl = Urls.fix(vid.cover_url) ?: Urls.fix(d.cover_url)
                // There is no poster when neither cover yields a URL, or when the chosen cover is
                // the same string as the video URL. In that case the PlayerView itself stays
                // visible.
                if (posterUrl != null && posterUrl != videoUrl) {
                    // The poster covers the whole player. Tapping it starts playback, and once the
                    // playing state turns true this branch stops composing and the video shows
                    // through.
                    AsyncImage(
                        model = posterUrl,
                        contentDescription = "视频封面",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().clickable { player.play() }
                    )
                }
            }
        }
    } else {
        val imgs = d.media.filter { it.kind == "image" }
        if (imgs.isEmpty()) return
        // The page count is read through a lambda, so the pager follows the current imgs list.
        val pagerState = rememberPagerState(pageCount = { imgs.size })
        Box(Modifier.fillMaxWidth().height(420.dp).background(Color.Black), contentAlignment = Alignment.TopStart) {
            // Urls.fix may return null, and in that case the page gets a null model.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    model = Urls.fix(imgs[page].url),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // The position badge is hidden for a single image. currentPage is zero-based, so the
            // second of three images reads "2/3".
            if (imgs.size > 1) {
                Surface(
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.45f),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                ) {
                    Text(
                        "${pagerState.currentPage + 1}/${imgs.size}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun CommentRow(
    c: CommentObj,
    isMine: Boolean,
    onReply: () -> Unit,
    onDelete: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Avatar(c.author.avatar_url, size = 32.dp, name = c.author.nickname)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.author.nickname,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    formatTime(c.created_at),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The reply line shows only when the comment records a reply target nickname.
            c.reply_to_nickname?.let {
                Text(
                    "回复 @$it",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(c.content, style = MaterialTheme.typography.bodyMedium)
            Row {
                // Vertical content padding is zero to keep the action row compact under each
                // comment.
                TextButton(onClick = onReply, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                    Text("回复")
                }
                // The delete action is shown only to the comment's author. Reply is available on
                // every comment, including your own.
                if (isMine) {
                    TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                        Text("删除")
                    }
                }
            }
        }
    }
}
