/*
 * Renders the signed-in user's profile page: a header with avatar, nickname, bio and handle, a
 * two-tab staggered grid of own notes and collected notes that pages in more as the user scrolls,
 * and a dialog for editing the profile. List, paging, tab, saving and toast state all come from
 * ProfileViewModel's state flow, and the screen only reads it and sends user actions back through
 * vm calls. The current user comes from SessionManager's auth state. A picked avatar Uri is held
 * in ProfileScreen and passed both to the dialog for preview and to updateProfile on save.
 */
package com.tornelia.app.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.model.UserObj
import com.tornelia.app.util.Urls

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onOpen: (Long) -> Unit) {
    val vm: ProfileViewModel = viewModel()
    val st by vm.state.collectAsState()
    val auth by SessionManager.state.collectAsState()
    // Unless auth is LoggedIn the function returns here, so none of the effects, launchers or
    // layout below are composed.
    val user = (auth as? AuthState.LoggedIn)?.user ?: return
    val snackbar = remember { SnackbarHostState() }

    // 进入页面刷新一次
    LaunchedEffect(user.id) {
        // Keyed on user.id, so load and then onReenter run when the screen enters composition and
        // again only if the signed-in user's id changes.
        vm.load(user.id)
        vm.onReenter()
    }
    LaunchedEffect(st.toast) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so consumeToast runs
        // only after the message has been shown; if st.toast changes first, the effect restarts
        // and the pending show and consume are cancelled.
        st.toast?.let { snackbar.showSnackbar(it); vm.consumeToast() }
    }

    // 编辑资料状态
    var showEdit by remember { mutableStateOf(false) }
    // Kept at screen level rather than inside the dialog so picker results land here while the
    // dialog is open; the edit button resets it to null so an earlier pick is not reused.
    var pickedAvatar by remember { mutableStateOf<Uri?>(null) }
    // Both launchers are registered on every composition and only one is launched; a cancelled
    // pick returns null and leaves any earlier choice in place.
    val pickAvatar33 = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pickedAvatar = uri
    }
    val pickAvatarLegacy = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pickedAvatar = uri
    }

    // API 33 起使用系统图片选择器，更早的版本退回到 GetContent
    fun launchAvatar() {
        // PickVisualMedia takes a request restricted to images, while GetContent takes a MIME type
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pickAvatar33.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        ) else pickAvatarLegacy.launch("image/*")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的") },
                actions = {
                    TextButton(onClick = { vm.onReenter() }) { Text("刷新") }
                    TextButton(onClick = { vm.logout() }) { Text("退出登录") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // 头部资料
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Avatar(user.avatar_url, 64.dp, user.nickname)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the leftover width, which keeps the edit button
                // at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(user.nickname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // A null or blank bio shows the placeholder text instead.
                    Text(
                        user.bio?.takeIf { it.isNotBlank() } ?: "这个人很懒，什么都没写",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                OutlinedButton(onClick = { pickedAvatar = null; showEdit = true }) { Text("编辑资料") }
            }

            // Tabs
            TabRow(selectedTabIndex = st.tab) {
                Tab(selected = st.tab == 0, onClick = { vm.setTab(0) }, text = { Text("笔记") })
                Tab(selected = st.tab == 1, onClick = { vm.setTab(1) }, text = { Text("收藏") })
            }

            // 作品网格
            val items = if (st.tab == 0) st.posts else st.collects
            val hasMore = if (st.tab == 0) st.postsHasMore else st.collectsHasMore
            val loading = if (st.tab == 0) st.postsLoading else st.collectsLoading

            val gridState = rememberLazyStaggeredGridState()
            // 滚动到末尾时加载更多
            LaunchedEffect(gridState, items.size, hasMore, st.tab) {
                // Emits the index of the last visible grid item, or 0 when nothing is visible;
                // with 20 items, reaching index 19 gives 19 >= 19 and calls loadMore. An empty
                // list gives -1, so an empty tab with hasMore also asks for more. The effect
                // restarts when the list size, hasMore or tab changes, so the check uses those
                // current values.
                snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                    .collect { last ->
                        if (hasMore && !loading && last >= items.size - 1) vm.loadMore()
                    }
            }

            // The empty message shows only when not loading; an empty list that is loading still
            // shows the grid with just the progress item.
            if (items.isEmpty() && !loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (st.tab == 0) "还没有发布过笔记" else "还没有收藏笔记", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(8.dp),
                    verticalItemSpacing = 8.dp,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lazy grid keys must be unique, so each post id may appear only once in the
                    // list.
                    items(items, key = { it.id }) { post ->
                        PostItem(post, onOpen)
                    }
                    // The spinner is a trailing grid item taking one column cell after the posts.
                    if (loading) item { CircularProgressIndicator() }
                }
            }
        }
    }

    if (showEdit) {
        EditProfileDialog(
            user = user,
            pickedAvatar = pickedAvatar,
            saving = st.saving,
            onPickAvatar = { launchAvatar() },
            onDismiss = { showEdit = false },
            onSave = { nick, bio ->
                vm.updateProfile(nick, bio, pickedAvatar)
                showEdit = false
            }
        )
    }
}

@Composable
private fun EditProfileDialog(
    user: UserObj,
    pickedAvatar: Uri?,
    saving: Boolean,
    onPickAvatar: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Keyed on user.id, the fields start from the user's current values each time the dialog
    // enters composition, because closing it removes it from composition.
    var nickname by remember(user.id) { mutableStateOf(user.nickname) }
    var bio by remember(user.id) { mutableStateOf(user.bio ?: "") }
    // Save is enabled only when nothing is saving and the nickname is not blank; an empty bio is
    // allowed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(nickname, bio) },
                enabled = !saving && nickname.isNotBlank()
            ) { Text(if (saving) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑资料") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A freshly picked Uri takes priority over the stored avatar URL; if neither
                    // is available, the fallback Avatar uses the nickname being edited, so it
                    // follows the user's typing.
                    val model = pickedAvatar ?: Urls.fix(user.avatar_url)
                    if (model != null) {
                        AsyncImage(
                            model = model,
                            contentDescription = "头像",
                            modifier = Modifier.size(56.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Avatar(null, 56.dp, nickname)
                    }
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = onPickAvatar) { Text("更换头像") }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { if (it.length <= 32) nickname = it },
                    label = { Text("昵称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = bio,
                    onValueChange = { if (it.length <= 200) bio = it },
                    label = { Text("个人简介（≤ 200字）") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}
