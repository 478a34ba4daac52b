/*
 * The host's part for the README's start (Robolectric stands in for a device here): starts the API
 * stand-in, launches MainActivity under TorneLiaApp as the manifest names them, waits for the session
 * to settle, then writes the screen to a PNG (system property start.png) and its texts to the console.
 * Run only by the README's start command (surefire's -Dtest=StartApp); not a test.
 */
package com.tornelia.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornelia.app.MainActivity
import com.tornelia.app.data.AuthState
import com.tornelia.app.data.SessionManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val api = ApiStub.start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(15_000) { SessionManager.state.value != AuthState.Loading }
        app.waitForIdle()
        val root = app.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("start.png") ?: "target/start/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("TorneLia against $api, session ${SessionManager.state.value}\nscreen: $png\ntexts: ${texts.joinToString(" | ")}")
    }
}
