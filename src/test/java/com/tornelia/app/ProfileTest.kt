/*
 * Robolectric tests of the profile screen, run against the local test server that AppScreenTest
 * starts. Each test creates accounts and posts through ApiClient, swaps the session with signIn,
 * then drives the UI by its visible labels. The tests cover the posts and collects tabs, a second
 * user seeing only their own profile and post state, and an edit to the profile that must reach
 * the server and the saved session. The last test drives ProfileViewModel directly to check paging
 * and that each tab loads its own list.
 */
package com.tornelia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.TokenStore
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.ui.ProfileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile's tabs, and editing the profile. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppScreenTest() {
    @Test
    fun tabsListMyPostsAndCollectsAndOpenThem() {
        // The other user writes the post that gets collected, so the collector's own posts tab
        // cannot show it and the collects tab can only show it through the collect.
        val other = newUser("someone")
        signIn(other)
        val liked = seedPost("worth keeping")
        signIn(newUser("collector"))
        seedPost("my first")
        seedPost("my second")
        // This collect is made as the collector, the user signed in at this point.
        runBlocking { ApiClient.api.collect(liked.id) }
        app.waitText("首页")
        app.button("我的").performClick()
        app.waitText("my second")
        app.waitText("my first")
        app.button("收藏").performClick()
        app.waitText("worth keeping")
        // Opening a card from the collects tab must lead to the post detail screen.
        app.button("worth keeping").performClick()
        app.waitText("笔记详情")
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")   // the post's actions sit below its 420dp media
    fun nextUserGetsOwnProfileAndPostState() {
        signIn(newUser("first"))
        val kept = seedPost("kept by first")
        runBlocking { ApiClient.api.collect(kept.id) }
        app.waitText("kept by first")
        app.button("kept by first").performClick()
        // The author's detail view is treated as loaded once a node with this content description
        // exists, before the session is ended.
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("删除笔记").fetchSemanticsNodes().isNotEmpty() }
        app.button("返回").performClick()
        app.button("我的").performClick()
        app.button("收藏").performClick()
        app.waitText("kept by first")
        app.button("退出登录").performClick()
        app.waitText("没有账号，去注册")

        // The next user must see both tabs empty, so no list cached under the first user's profile
        // may carry over into the new session.
        signIn(newUser("next"))
        app.button("我的").performClick()
        app.waitText("还没有发布过笔记")
        app.button("收藏").performClick()
        app.waitText("还没有收藏笔记")
        app.button("首页").performClick()
        app.button("kept by first").performClick()
        app.waitText("关注")
        app.onNodeWithContentDescription("收藏").performClick()
        // The server must report this user's collect, with the first user's collect giving a count
        // of 2. This shows the tap reached the server under the new session rather than toggling
        // the first user's state.
        waitFor { runBlocking { ApiClient.api.postDetail(kept.id) }.let { it.collected && it.collect_count == 2 } }
    }

    @Test
    fun editNicknameBioAndAvatar() {
        val me = newUser("editor")
        signIn(me)
        app.waitText("首页")
        app.button("我的").performClick()
        app.button("编辑资料").performClick()
        val nickname = app.onNode(hasSetTextAction() and hasText("昵称"))
        nickname.performTextClearance()
        // With the nickname cleared, saving must be disabled.
        app.button("保存").assertIsNotEnabled()
        nickname.performTextInput("新名字")
        app.onNode(hasSetTextAction() and hasText("个人简介（≤ 200字）")).performTextInput("爱拍照")
        // The avatar button starts an activity for a result; the shadow answers that pending
        // launch with the PNG's file URI, as a picker would.
        app.button("更换头像").performClick()
        val face = pngFile(app.activity.cacheDir, "face.png")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(face)))
        app.button("保存").performClick()
        app.waitText("新名字")
        app.waitText("爱拍照")

        // The cast throws if the save left the session anywhere but logged in.
        val user = (SessionManager.state.value as AuthState.LoggedIn).user
        // The avatar URL must serve exactly the bytes of the picked file.
        assertArrayEquals(face.readBytes(), fetch(user.avatar_url!!))
        val store = TokenStore(app.activity)
        // The saved session user is written asynchronously, so the test polls until the stored
        // copy equals the in-memory one.
        waitFor { runBlocking { store.getUser() } == user }
        assertEquals(user, runBlocking { ApiClient.api.me() })
    }

    @Test
    fun pagesMergeAndTabsLoadTheirOwnList() {
        val me = newUser("pager")
        signIn(me)
        // The 22 ids are in creation order, so the newest post is last.
        val mine = (1..22).map { seedPost("p$it").id }
        runBlocking { ApiClient.api.collect(mine.first()) }
        val vm = ProfileViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.load(me.user.id)
        // The first load fills only 20 of the 22, which leaves a second page to fetch.
        waitFor { vm.state.value.posts.size == 20 && !vm.state.value.postsLoading }
        vm.loadMore()
        waitFor { !vm.state.value.postsHasMore }
        // After loadMore, the two pages are joined newest first with no gap or repeat at the seam,
        // so the ids equal the creation order reversed.
        assertEquals(mine.reversed(), vm.state.value.posts.map { it.id })

        // Tab 1 loads the collects list. The 22 posts already loaded must stay untouched.
        vm.setTab(1)
        waitFor { vm.state.value.collects.isNotEmpty() }
        assertEquals(listOf(mine.first()), vm.state.value.collects.map { it.id })
        assertEquals(22, vm.state.value.posts.size)
    }
}
