/*
 * The start command (not a test; the default `mvn test` leaves it out by its name): runs the app
 * under Robolectric as its host, with VoxeraHost (the Keystore stand-in and the backend
 * replacement with the API setting) as the host's part. It starts the real NativeVoxeraApplication
 * and MainActivity, or ChatOnlyActivity with -Dvoxera.start=chat, prints the texts of the first
 * screen and saves a screenshot to target/voxera-<main|chat>.png.
 *
 *   mvn -B -o test -Dtest=StartApp                      (MainActivity)
 *   mvn -B -o test -Dtest=StartApp -Dvoxera.start=chat  (ChatOnlyActivity)
 */
package com.dordalix.voxera.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.nativepreview.NativeQaSession
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val which = System.getProperty("voxera.start", "main")
        val activityName = if (which == "chat") "ChatOnlyActivity" else "MainActivity"
        VoxeraHost.start().use {
            // The manifest's androidx.startup provider (WorkManager), which Android starts with
            // the app and Robolectric does not.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dordalix.voxera.androidx-startup")
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val activityClass = Class.forName("com.dordalix.voxera.nativepreview.$activityName")
            val intent = Intent(Intent.ACTION_MAIN).setClass(context, activityClass)
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                compose.waitUntil(10_000) {
                    shadowOf(Looper.getMainLooper()).idle()
                    NativeQaSession.restoreFinished
                }
                compose.mainClock.advanceTimeBy(1_000)
                compose.waitForIdle()
                val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { node ->
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                    }
                    .filter { it.isNotBlank() }
                println("=== Voxera $activityName: texts of the first screen ===")
                texts.forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/voxera-$which.png").absoluteFile
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("=== Screenshot: $file (${bitmap.width}x${bitmap.height}) ===")
                }
            }
        }
    }
}
