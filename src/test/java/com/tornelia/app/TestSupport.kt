/*
 * Shared test setup. AppScreenTest makes sure the local API server is running, launches
 * MainActivity through a Compose rule, and ends every test logged out. The helpers create accounts
 * and posts with the same API calls the app makes, fetch served bytes, and write small PNGs. They
 * also reach view models inside the app's nested scope stores and wait for conditions while
 * pumping the main looper. Network replies come back on other threads and land through that
 * looper.
 */
package com.tornelia.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.TokenStore
import com.tornelia.app.data.model.AuthResponse
import com.tornelia.app.data.model.CreatePostRequest
import com.tornelia.app.data.model.MediaReq
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.data.model.PresignRequest
import com.tornelia.app.data.model.RegisterRequest
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.ui.ScopeStores
import com.tornelia.app.upload.Uploader
import com.tornelia.stub.ApiStub
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

/** MainActivity under TorneLiaApp against the stand-in, as the app starts; each test ends logged out. */
abstract class AppScreenTest {
    /**
     * This runs at construction, before the rule launches the activity, so the server is up before
     * the app's first request; ApiStub.start only opens it once per process.
     */
    init { ApiStub.start() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = endSession()
}

/** A new account on the stand-in, through the app's own API. */
fun newUser(name: String): AuthResponse = runBlocking {
    // Usernames must be unique, so a nanoTime suffix below one billion is added; for example,
    // "painter" might become "painter123456789".
    ApiClient.api.register(RegisterRequest("$name${System.nanoTime() % 1_000_000_000}", "secret1", name))
}

/** Logs out as the profile screen does and clears the saved session after every pending write. */
fun endSession() {
    // The logout comes first, so the clear can run after any session writes the logout queues.
    SessionManager.logout()
    onStore { clear() }
}

/**
 * Runs [edit] on the session store from another thread, running the main looper until it ends. The store
 * writes in order and runs each edit on its caller's thread, so the app's pending edits (on the main looper)
 * land first, and none is left queued when a test ends and the looper is reset.
 */
fun onStore(edit: suspend TokenStore.() -> Unit) {
    val store = TokenStore(ApplicationProvider.getApplicationContext())
    val worker = thread { runBlocking { store.edit() } }
    // Joining the thread here would block the main looper that the app's pending edits need;
    // polling through waitFor keeps that looper running.
    waitFor { !worker.isAlive }
}

/** Logs [who] in as the login screen does. */
fun signIn(who: AuthResponse) = SessionManager.onLogin(who.token, who.user)

/** An image (or [kind] "video") post by the signed-in user, made by the same calls the publish screen makes. */
fun seedPost(title: String, bytes: ByteArray = byteArrayOf(1, 2, 3), kind: String = "image"): PostDetail = runBlocking {
    // Any kind other than "video" is uploaded as a PNG.
    val (name, mime) = if (kind == "video") "a.mp4" to "video/mp4" else "a.png" to "image/png"
    val p = ApiClient.api.presign(PresignRequest(kind, name, mime, bytes.size.toLong()))
    Uploader.put(p.upload_url, p.headers, bytes.toRequestBody())
    // Every seeded post carries one medium with a fixed size of 4 by 3 and no content, whatever
    // the bytes are.
    ApiClient.api.createPost(CreatePostRequest(title, null, kind, listOf(MediaReq(p.key, kind, 4, 3))))
}

/** Bytes the stand-in serves at [url]. */
fun fetch(url: String): ByteArray = ApiClient.okHttp.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

/** A small PNG of [w]x[h] in [dir]. */
fun pngFile(dir: File, name: String, w: Int = 8, h: Int = 6): File {
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    // PNG is lossless, so the quality argument of 100 has no effect; an existing file of the same
    // name is overwritten.
    return File(dir, name).apply { outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
}

/** The [T] that the screens got in the scopes of [ids] (the logged-in user, then an opened post), as TorneLiaApp nests them. */
inline fun <reified T : ViewModel> ComponentActivity.scopedViewModel(vararg ids: Long, key: String? = null): T {
    // Each id steps one level down the nesting. It reads the ScopeStores view model in the current
    // store and takes that id's child store. For example, (userId, postId) goes from the
    // activity's store to the user's store to the post's store. getValue throws if the screens
    // never made that scope.
    val store = ids.fold(viewModelStore) { parent, id -> ViewModelProvider(parent, ViewModelProvider.NewInstanceFactory())[ScopeStores::class.java].stores.getValue(id) }
    val provider = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())
    // Without a key this returns the default instance of T; with a key, it returns a separately
    // keyed instance in the same store.
    return if (key == null) provider[T::class.java] else provider[key, T::class.java]
}

/** Runs the main looper until [done] holds (network answers arrive from other threads). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is tested before the deadline, so a condition that already holds returns at
    // once. Otherwise the check throws IllegalStateException("timed out") after timeoutMs.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs every task queued on the main looper, and the 10 ms sleep gives the network
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Waits up to 10 s for at least one node with the text. It does not require that only one node has
 * it.
 */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The clickable node showing [text] (a button, a tab, a card). */
fun ComposeTestRule.button(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasClickAction())
