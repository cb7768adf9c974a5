/*
 * Launches the real MainActivity over a running stub backend, with the keystore and microphone
 * stubs in place. It then draws the window's root view into a bitmap and writes it as a PNG. The
 * backend is stopped in finally, so a failed launch or write still shuts it down.
 */
package art.lazying.aimemo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import art.lazying.aimemo.stub.StubAndroidKeyStore
import art.lazying.aimemo.stub.StubBackend
import art.lazying.aimemo.stub.StubMicrophone
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (see README): the stub backend up, the real MainActivity launched under
 * Robolectric, and a PNG of its first screen saved. Not a test; run only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StubMicrophone::class])
class StartApp {
    @Test
    fun start() {
        StubAndroidKeyStore.install()
        val backend = StubBackend().start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                ShadowLooper.idleMainLooper()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/screenshots/start.png").absoluteFile
                    // Creates the folder when missing; the path is relative to the working
                    // directory of the run.
                    file.parentFile.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("First screen saved: $file")
                }
            }
        } finally {
            backend.stop()
        }
    }
}
