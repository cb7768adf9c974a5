/*
 * Deletes a viewer's working directory and everything in it when the effect is disposed.
 */
package art.lazying.aimemo

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

internal class AttachmentViewerDisposable(
    private val directory: File,
) : DisposableEffectResult {
    override fun dispose() {
        directory.deleteRecursively()
    }
}
