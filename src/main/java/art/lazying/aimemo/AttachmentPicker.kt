/*
 * Turns a picked content URI into a staged attachment, working on the IO dispatcher. It reads the
 * display name and declared size from the provider, derives the MIME type through
 * AttachmentPolicy.contentType, and rejects a declared size outside the limit before opening the
 * stream. JPEG on API 28 and above is buffered fully in memory under a 40 MiB cap and passed
 * through AttachmentImageOptimizer.prepare before store.stage. Other types are streamed straight
 * into store.stage. Cancellation is checked between reads and handed as a callback to the
 * optimizer and the store.
 */
package art.lazying.aimemo

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun stagePickedAttachment(
    context: Context, uri: Uri, store: AttachmentStore
): MemoAttachment {
    return withContext(Dispatchers.IO) {
        // Only content URIs are accepted, so file and other schemes fail with the picker hint.
        require(uri.scheme == "content") {
            "Choose a file using the system file picker."
        }
        val resolver = context.contentResolver
        // These defaults stay when the provider returns no row or null columns, and the name still
        // goes through contentType validation.
        var name = "Selected file"
        var declared: Long? = null
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        resolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) declared = cursor.getLong(sizeIndex)
            }
        }
        val mime = AttachmentPolicy.contentType(name, resolver.getType(uri))
        // JPEGs are read fully and passed through the optimizer before staging, so a larger source is accepted.
        val optimize = mime == "image/jpeg" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        val streamLimit = if (optimize) 40L * 1024 * 1024 else AttachmentPolicy.MAX_BYTES
        // A missing or negative declared size skips this check. A declared 0 fails, since it falls
        // outside 1..streamLimit.
        declared?.takeIf { it >= 0 }?.let {
            require(it in 1..streamLimit) { AttachmentPolicy.SUPPORTED }
        }
        ensureActive()
        // Captured so the lambdas given to the optimizer and the store check cancellation of this
        // coroutine.
        val operationContext = coroutineContext
        resolver.openInputStream(uri)?.use { input ->
            if (optimize) {
                val original = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    operationContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Checked before writing, so the buffer never grows past the cap. A stream of
                    // 40 MiB plus one byte fails on its last chunk.
                    require(original.size().toLong() + count <= streamLimit) {
                        AttachmentPolicy.SUPPORTED
                    }
                    original.write(buffer, 0, count)
                }
                val prepared = ByteArrayInputStream(AttachmentImageOptimizer.prepare(original.toByteArray(),
                    mime) { operationContext.ensureActive() })
                operationContext.ensureActive()
                store.stage(name, mime, prepared) { operationContext.ensureActive() }
            } else {
                // Non-JPEG input is passed on without a size check in this function.
                store.stage(name, mime, input) { operationContext.ensureActive() }
            }
        } ?: error("Could not open $name. Download it on this device and select it again.")
    }
}
