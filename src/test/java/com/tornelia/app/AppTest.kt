/*
 * Robolectric runs these end-to-end against the backend that ApiClient points at. They drive the
 * UI by visible text and check SessionManager's state and what TokenStore has persisted.
 * SessionManager is a singleton, so each test waits for the state it expects instead of assuming a
 * fresh one.
 */
package com.tornelia.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.TokenStore
import com.tornelia.app.ui.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and session, register and log in, the home feed, log out. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppScreenTest() {
    /**
     * A getter, so every use builds a new TokenStore and reads what is persisted right now.
     */
    private val store get() = TokenStore(app.activity)

    @Test
    fun startsOnLoginScreenWithoutSavedToken() {
        waitFor { SessionManager.state.value == AuthState.LoggedOut }
        app.waitText("没有账号，去注册")
    }

    @Test
    fun registerLogOutAndLogInAgain() {
        // A nanoTime-based suffix of up to nine digits keeps usernames distinct across runs
        // against the same backend.
        val name = "u${System.nanoTime() % 1_000_000_000}"
        app.waitText("没有账号，去注册")
        app.onNodeWithText("没有账号，去注册").performClick()
        app.onNodeWithText("用户名").performTextInput(name)
        app.onNodeWithText("密码").performTextInput("pw-right")
        app.onNodeWithText("昵称（选填）").performTextInput("小明")
        app.button("注册").performClick()
        // "首页" is the first tab's label, so seeing it means the state is LoggedIn and MainScreens
        // is showing.
        app.waitText("首页")
        app.onNodeWithText("我的").performClick()
        app.waitText("@$name")
        app.button("退出登录").performClick()
        app.waitText("没有账号，去注册")
        // Logging out must also erase the saved token, not just change the state.
        waitFor { runBlocking { store.getToken() } == null }

        app.onNodeWithText("账号").performTextInput(name)
        app.onNodeWithText("密码").performTextInput("pw-wrong")
        app.button("登录").performClick()
        app.waitText("账号或密码错误")
        // A rejected login leaves the state LoggedOut and only shows the error text.
        assertEquals(AuthState.LoggedOut, SessionManager.state.value)

        // performTextInput appends, so the wrong password is cleared first.
        app.onNodeWithText("密码").performTextClearance()
        app.onNodeWithText("密码").performTextInput("pw-right")
        app.button("登录").performClick()
        app.waitText("首页")
        assertEquals("小明", (SessionManager.state.value as AuthState.LoggedIn).user.nickname)
    }

    @Test
    fun savedSessionSurvivesRestart() {
        val me = newUser("restart")
        signIn(me)
        waitFor { runBlocking { store.getToken() } == me.token }
        // Re-running init reads the saved token as a cold start would, and recreate rebuilds the
        // UI from that state.
        SessionManager.init(app.activity.application)   // what TorneLiaApp.onCreate does on the next start
        app.activityRule.scenario.recreate()
        app.waitText("首页")
        assertEquals(me.user.id, (SessionManager.state.value as AuthState.LoggedIn).user.id)
    }

    @Test
    fun rejectedTokenEndsTheSession() {
        // A token the server refuses: at start (GET me) and on any later call alike.
        val me = newUser("expired")
        SessionManager.onLogin("not-a-token", me.user)
        // The bogus token reaches the backend on the next call, the 401 goes through ApiClient's
        // interceptor to onUnauthorized, and the session ends.
        app.waitUntil(10_000) { SessionManager.state.value == AuthState.LoggedOut }
        waitFor { runBlocking { store.getToken() } == null }
        // A bad token found at start must also be refused, and the saved user removed along with
        // it.
        onStore { save("not-a-token", me.user) }
        SessionManager.init(app.activity.application)
        waitFor { SessionManager.state.value == AuthState.LoggedOut && runBlocking { store.getUser() } == null }
        assertNull(runBlocking { store.getToken() })
    }

    @Test
    fun feedShowsPostsAndLoadsNextPageWithoutDuplicates() {
        val me = newUser("feeder")
        signIn(me)
        // 25 posts against a page size of 20 need exactly one more page. Scrolling to index 19
        // meets HomeScreen's 19 >= 20 - 1 rule and triggers loadMore.
        val ids = (1..25).map { seedPost("feed note $it").id }
        app.waitText("feed note 25")
        // Looked up under the user id, matching the per-user scope HomeScreen's view model lives
        // in.
        val vm = app.activity.scopedViewModel<HomeViewModel>(me.user.id)
        assertEquals(20, vm.state.value.items.size)
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        waitFor { vm.state.value.items.map { it.id }.containsAll(ids) }
        val all = vm.state.value.items.map { it.id }
        // Cursor paging must not repeat a post across pages.
        assertEquals(all.distinct(), all)
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(24)
        app.waitText("feed note 1")
        app.button("feed note 1").performClick()
        app.waitText("笔记详情")
    }
}
