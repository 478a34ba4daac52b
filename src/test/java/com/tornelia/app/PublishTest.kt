/*
 * Tests of publishing, partly through the publish screen and partly on PublishViewModel alone. The
 * UI tests go in a fixed order: openPublish signs in and opens the tab, pick answers the picker
 * the screen just launched, and publish types a title and submits. The post the user just made is
 * then read back from the server, and its media sizes and bytes are compared with the files that
 * were picked. The view-model tests cover the order of the input checks, a video dropped while its
 * details still load, a bad image stopping the publish before any upload, and upload progress
 * across several files.
 */
package com.tornelia.app

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.ui.PublishViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Collections

/** Publishing image and video posts from the publish tab. */
@RunWith(RobolectricTestRunner::class)
class PublishTest : AppScreenTest() {
    /**
     * This is the current activity's cache dir. The tests write their input files here, and the
     * test for a cleared video watches it for the screen's cover file.
     */
    private val dir get() = app.activity.cacheDir

    /** Opens the publish tab as the signed-in [name]; the newest post of that user comes back from [latest]. */
    private fun openPublish(name: String): () -> PostDetail {
        val me = newUser(name)
        signIn(me)
        app.waitText("首页")
        app.button("发布").performClick()
        app.waitText("标题")
        // The returned lambda runs later, after a publish. It asks for the user's first post page
        // with a limit of 1, and single() throws if the user has no post yet.
        return { runBlocking { ApiClient.api.postDetail(ApiClient.api.userPosts(me.user.id, null, 1).items.single().id) } }
    }

    /** Answers the picker the screen just launched with [result]. */
    private fun pick(result: Intent) {
        val shadow = shadowOf(app.activity)
        // The shadow hands back the most recent launch for a result; if the screen launched
        // nothing, that is null and this line throws.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun publish(title: String) {
        app.onNode(hasSetTextAction() and hasText("标题")).performTextInput(title)
        // The tab bar also has a clickable node with this text, so the Button role is what picks
        // out the form's submit button. The scroll brings it into view below the form.
        app.onNode(hasText("发布") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()
        app.waitText("笔记详情")
    }

    @Test
    fun publishImagesFromThePicker() {
        val latest = openPublish("painter")
        // The two images get different sizes, so the checks below can tell their order from their
        // dimensions.
        val a = pngFile(dir, "a.png", 40, 30)
        val b = pngFile(dir, "b.png", 20, 10)
        app.button("添加图片（0/9）").performClick()
        // Two items in the ClipData answer the picker as a multi-select pick would.
        pick(Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))) } })
        app.waitText("添加图片（2/9）")
        publish("two pictures")
        app.waitText("1/2")

        val post = latest()
        // The media keep the order of the pick, and each has its own decoded width and height.
        assertEquals(listOf(40 to 30, 20 to 10), post.media.map { it.width to it.height })
        assertArrayEquals(a.readBytes(), fetch(post.media[0].url))
        assertArrayEquals(b.readBytes(), fetch(post.media[1].url))
    }

    /** A 1280×720, 12.5 s video file with a cover frame, as the platform's retriever reads it. */
    private fun videoFile(name: String): File {
        // The 300,000 bytes follow a pattern that repeats every 256 bytes, so the served bytes can
        // be compared with the file byte for byte.
        val video = File(dir, name).apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // The shadow retriever answers only for data sources registered this way. The screen must
        // open the same file URI to see this metadata and the frame at time 0.
        val source = DataSource.toDataSource(app.activity, Uri.fromFile(video))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
        return video
    }

    @Test
    fun publishVideoWithItsCover() {
        val latest = openPublish("filmer")
        val video = videoFile("clip.mp4")
        val uri = Uri.fromFile(video)
        app.button("视频").performClick()
        app.button("选择视频").performClick()
        pick(Intent().setData(uri))
        // The label is taken from the metadata. A duration of 12500 ms shows as 0:12, in whole
        // seconds.
        app.waitText("1280×720 · 0:12")
        publish("a short clip")

        val media = latest().media.single()
        // The duration is stored in seconds, so 12500 ms becomes 12.5.
        assertEquals(listOf("video", 1280, 720, 12.5), listOf(media.kind, media.width, media.height, media.duration))
        assertArrayEquals(video.readBytes(), fetch(media.url))
        assertTrue(fetch(media.cover_url!!).isNotEmpty())
    }

    @Test
    fun aVideoClearedWhileItsDetailsLoadKeepsNone() {
        val vm = PublishViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.setVideo(Uri.fromFile(videoFile("dropped.mp4")))
        vm.clearVideo()   // before the details, read on another thread, land through the main looper
        // A cover file showing up in the cache dir means the background read of the details has
        // got as far as the cover.
        waitFor { dir.list()!!.any { it.startsWith("cover_") } }
        // This pause gives the background result time to be posted. Idling the looper then
        // delivers it, and the cleared video must stay null.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.state.value.video)
        assertNull(vm.state.value.videoInfo)
    }

    @Test
    fun publishChecksInOrderWithTheirMessages() {
        signIn(newUser("checker"))
        val vm = PublishViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.publish()
        assertEquals("请填写标题", vm.state.value.error)
        vm.setTitle("x".repeat(101))
        // A title of 101 characters gets the same error as an empty one.
        vm.publish()
        assertEquals("请填写标题", vm.state.value.error)
        // With a valid title, the image check comes next; in video mode, a missing video is
        // reported even though images were added.
        vm.setTitle("t")
        vm.publish()
        assertEquals("请至少选择1张图片", vm.state.value.error)
        val uris = (1..10).map { Uri.parse("file:///nowhere/$it.png") }
        // Ten distinct URIs plus a repeat of the first are added. Only the first nine stay, in the
        // order they were added.
        vm.addImages(uris + uris.first())
        assertEquals(uris.take(9), vm.state.value.images)
        vm.setMode("video")
        vm.publish()
        assertEquals("请选择视频", vm.state.value.error)
    }

    @Test
    fun aBadImageStopsThePublishBeforeAnyUpload() {
        signIn(newUser("careful"))
        val vm = PublishViewModel(ApplicationProvider.getApplicationContext<Application>())
        val good = Uri.fromFile(pngFile(dir, "good.png"))
        vm.setTitle("mixed")
        vm.addImages(listOf(good, Uri.fromFile(File(dir, "notes.txt").apply { writeText("hi") })))
        vm.publish()
        waitFor { !vm.state.value.uploading }
        // The error names the position of the bad image (here, the second). The empty files list
        // shows that no upload began.
        assertEquals("第2张图片格式不支持（仅限 jpg/png/webp/gif）", vm.state.value.error)
        assertTrue(vm.state.value.files.isEmpty())

        // Once the bad file is removed, a file that does not exist takes second place and gets the
        // error for a file that cannot be read.
        vm.removeImage(vm.state.value.images[1])
        vm.addImages(listOf(Uri.fromFile(File(dir, "gone.png"))))
        vm.publish()
        waitFor { !vm.state.value.uploading }
        assertEquals("第2张图片无法读取", vm.state.value.error)
        assertTrue(vm.state.value.files.isEmpty())
    }

    @Test
    fun overallProgressRunsAcrossAllFiles() {
        signIn(newUser("mover"))
        val vm = PublishViewModel(ApplicationProvider.getApplicationContext<Application>())
        // The files are 3 MiB (3 shl 20 = 3,145,728 bytes) and 1 MiB. If progress is weighted by
        // bytes, finishing the big file alone gives 3/4 = 0.75.
        val big = File(dir, "big.png").apply { writeBytes(ByteArray(3 shl 20)) }
        val small = File(dir, "small.png").apply { writeBytes(ByteArray(1 shl 20)) }
        val seen = Collections.synchronizedList(mutableListOf<Float>())
        // The Unconfined collector records each emission on the thread that emits it, which is why
        // the list is synchronized.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { seen += it.overall } }
        vm.setTitle("progress")
        vm.addImages(listOf(Uri.fromFile(big), Uri.fromFile(small)))
        vm.publish()
        waitFor { vm.state.value.createdPostId != null }
        watch.cancel()
        assertTrue(0.75f in seen)
        // Progress must never go back, so the recorded list must equal its sorted copy.
        assertEquals(seen.sorted(), seen.toList())
        assertEquals(1f, seen.last())
        assertTrue(vm.state.value.files.all { it.done && it.fraction == 1f })
    }
}
