package com.tornelia.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performTextInput
import com.tornelia.app.data.model.CommentRequest
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.data.safeApi
import com.tornelia.app.ui.DetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Post detail, driven from the feed (on a phone-sized screen: the media alone is 420dp high). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class DetailTest : AppScreenTest() {
    @Test
    fun detailActionsFromTheFeed() {
        // The first post is seeded while signed in as author, so to the reader it is someone
        // else's and shows the follow button.
        val author = newUser("author")
        val me = newUser("reader")
        signIn(author)
        val other = seedPost("someone's note")
        signIn(me)
        val mine = seedPost("my own note")

        app.waitText("someone's note")
        app.button("someone's note").performClick()
        app.waitText("关注")
        // The path is the user scope and then the post scope, as TorneLiaApp nests them.
        val vm = app.activity.scopedViewModel<DetailViewModel>(me.user.id, other.id, key = "detail-${other.id}")
        app.onNodeWithContentDescription("点赞").performClick()
        // Like and collect each come back with the flag and the count set by the server's reply.
        waitFor { vm.state.value.detail?.let { it.liked && it.like_count == 1 } == true }
        app.onNodeWithContentDescription("收藏").performClick()
        waitFor { vm.state.value.detail?.let { it.collected && it.collect_count == 1 } == true }
        app.button("关注").performClick()
        app.waitText("已关注")

        // The comment box is the only text field on the screen.
        app.onNode(hasSetTextAction()).performTextInput("first!")
        app.button("发送").performClick()
        app.waitText("first!")
        // Replying to the first comment sets a reply target, shown by the cancel button. The reply
        // then renders with the target author's name.
        app.button("回复").performClick()
        app.waitText("取消回复")
        app.onNode(hasSetTextAction()).performTextInput("a reply")
        app.button("发送").performClick()
        waitFor { vm.state.value.comments.size == 2 }
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("a reply"))
        app.waitText("回复 @${me.user.nickname}")
        assertEquals(2, vm.state.value.detail?.comment_count)
        // Deletes the first comment. The server keeps "a reply", so removing a parent leaves its
        // replies in place.
        app.onAllNodes(hasText("删除") and hasClickAction())[0].performClick()
        waitFor { vm.state.value.detail?.comment_count == 1 }
        assertEquals(listOf("a reply"), runBlocking { ApiClient.api.comments(other.id, null, 20) }.items.map { it.content })

        app.button("返回").performClick()
        app.waitText("my own note")
        app.button("my own note").performClick()
        app.waitText("关注")
        app.onNodeWithContentDescription("删除笔记").performClick()
        app.waitText("删除这篇笔记？")
        app.button("删除").performClick()
        app.waitText("首页")
        // After deleting their own post the reader is back on the feed, and fetching the post
        // fails with a 404 ApiException.
        assertEquals(404, runBlocking { safeApi { ApiClient.api.postDetail(mine.id) } }.exceptionOrNull()?.let { (it as com.tornelia.app.data.ApiException).code })
    }

    @Test
    fun reopenedPostShowsWhatChangedMeanwhile() {
        val other = newUser("commenter")
        val me = newUser("revisitor")
        signIn(me)
        val post = seedPost("seen twice")
        app.waitText("seen twice")
        app.button("seen twice").performClick()
        app.waitText("暂无评论，来抢沙发吧")
        app.button("返回").performClick()
        // setToken is global, so the comment is posted as the other user. The token is restored
        // before the app makes its next call.
        ApiClient.setToken(other.token)   // someone else comments while the post is closed
        runBlocking { ApiClient.api.addComment(post.id, CommentRequest("late news")) }
        ApiClient.setToken(me.token)
        // Closing cleared the post's scope, so reopening loads again and shows the comment added
        // meanwhile.
        app.button("seen twice").performClick()
        app.waitText("late news")
    }

    @Test
    fun videoPlayerIsReleasedOnLeaving() {
        signIn(newUser("watcher"))
        seedPost("a clip", kind = "video")
        // Counts live ExoPlayer playback threads. Opening a video post must add exactly one, and
        // leaving must end it.
        fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
        val before = players()
        app.waitText("a clip")
        app.button("a clip").performClick()
        app.waitText("暂无评论，来抢沙发吧")
        assertEquals(before + 1, players())
        app.button("返回").performClick()
        app.waitText("首页")
        waitFor { players() == before }
    }

    @Test
    fun commentPagesMergeWithoutDuplicatesAfterOwnComment() {
        signIn(newUser("talker"))
        val post = seedPost("busy thread")
        // 21 comments and a first page of 20 leave one more page to fetch.
        runBlocking { repeat(21) { ApiClient.api.addComment(post.id, CommentRequest("c$it")) } }
        val vm = DetailViewModel()
        vm.load(post.id)
        waitFor { vm.state.value.comments.size == 20 && vm.state.value.hasMoreComments }
        vm.sendComment("mine")   // appended locally; the next page holds it again
        waitFor { !vm.state.value.sending }
        vm.loadMoreComments()
        waitFor { !vm.state.value.hasMoreComments }
        val ids = vm.state.value.comments.map { it.id }
        // 21 seeded plus "mine" is 22. The local copy and the server's copy of the own comment
        // merge by id, so it appears once.
        assertEquals(22, ids.size)
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun onlyOneSendInFlightAndReplyTargetClears() {
        signIn(newUser("replier"))
        val post = seedPost("reply rules")
        val vm = DetailViewModel()
        vm.load(post.id)
        waitFor { !vm.state.value.loading && !vm.state.value.loadingComments }
        // A blank comment is ignored, and "two" is dropped because "one" is still sending, so the
        // server holds only "one".
        vm.sendComment("  ")
        vm.sendComment("one")
        vm.sendComment("two")
        waitFor { !vm.state.value.sending }
        assertEquals(listOf("one"), runBlocking { ApiClient.api.comments(post.id, null, 20) }.items.map { it.content })

        val target = vm.state.value.comments.single()
        vm.setReplyTo(target)
        vm.sendComment("answer")
        waitFor { vm.state.value.comments.size == 2 }
        assertNull(vm.state.value.replyTo)
        // Sending while a reply target is set stores its id as parent_id and then clears the
        // target.
        assertEquals(target.id, vm.state.value.comments.last().parent_id)

        vm.setReplyTo(vm.state.value.comments.last())
        // Deleting the comment that is the reply target also clears the target, and the count
        // falls back to 1.
        vm.deleteComment(vm.state.value.comments.last().id)
        waitFor { vm.state.value.comments.size == 1 }
        assertNull(vm.state.value.replyTo)
        assertEquals(2, vm.state.value.detail?.comment_count?.plus(1))
    }

    @Test
    fun retryLoadsAgainAfterAFailure() {
        val me = newUser("retrier")
        signIn(me)
        val post = seedPost("flaky")
        // With no token the interceptor adds no header and reports no 401, so the load fails while
        // the session stays signed in.
        ApiClient.setToken(null)   // the first load is refused
        val vm = DetailViewModel()
        vm.load(post.id)
        waitFor { !vm.state.value.loading }
        assertNull(vm.state.value.detail)
        assertTrue(vm.state.value.error!!.isNotEmpty())
        ApiClient.setToken(me.token)
        // retry repeats the load for the same post id, now with the token restored.
        vm.retry()
        waitFor { vm.state.value.detail != null }
        assertEquals("flaky", vm.state.value.detail?.title)
    }
}
