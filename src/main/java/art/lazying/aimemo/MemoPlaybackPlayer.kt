/*
 * Plays a file, reports completion or failure through callbacks, and frees itself on release.
 */
package art.lazying.aimemo

import java.io.File
import java.io.IOException

internal interface MemoPlaybackPlayer {
    @Throws(IOException::class)
    fun play(file: File, completed: () -> Unit, failed: (Exception) -> Unit)
    fun release()
}
