/*
 * Stand-in for the microphone, a device that can't be had here: under Robolectric MediaRecorder
 * writes nothing, so this shadow writes bytes to the output file when recording stops, as many as
 * the milliseconds recorded plus a header's worth, so that the app's own recording code runs
 * through. Tests and the start command install it with @Config(shadows = [StubMicrophone::class]).
 */
package art.lazying.aimemo.stub

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class StubMicrophone : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    override fun start() {
        super.start()
        started = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val length = 1024 + (System.currentTimeMillis() - started).toInt()
        // Writes filler bytes, unlike Android's MediaRecorder, which writes encoded audio from its
        // source.
        File(outputPath).writeBytes(ByteArray(length) { (it % 251).toByte() })
    }
}
