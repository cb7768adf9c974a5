/*
 * Callback that deletes the given recording file each time it is invoked.
 */
package art.lazying.aimemo

import java.io.File

internal class DeleteRecording(
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        file.delete()
    }
}
