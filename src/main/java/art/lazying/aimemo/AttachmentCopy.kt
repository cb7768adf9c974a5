/*
 * Copies a local file into a content URI chosen by the user, checking for cancellation of the
 * calling coroutine during the bounded copy.
 */
package art.lazying.aimemo

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.copyAttachment(
    context: Context,
    uri: Uri,
    file: File,
): Long {
    val operationContext = this.coroutineContext
    context.contentResolver.openOutputStream(uri)?.use { output ->
        return file.inputStream().use { input ->
            AttachmentPolicy.copyBounded(
                input = input,
                output = output,
                checkActive = operationContext::ensureActive,
            )
        }
    }
    // Reached only when the resolver returns no output stream, because the success path returns
    // from inside use.
    error("Could not write to the selected location")
}
