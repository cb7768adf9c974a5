/*
 * Opens a stored attachment in an external viewer picked through a chooser, and writes a message
 * to the shared error state when that cannot happen.
 */
package art.lazying.aimemo

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class AttachmentOpenAction(
    private val context: Context,
    private val file: File,
    private val item: MemoAttachment,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            // The authority must match a FileProvider registered as the package name plus
            // .attachments, or getUriForFile throws and the catch shows the message.
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.attachments",
                file,
            )
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, item.contentType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Clip data paired with the read flag lets the URI grant reach the activity picked
            // through the chooser.
            view.clipData = ClipData.newRawUri(uiText("Attachment"), uri)
            context.startActivity(Intent.createChooser(view, uiText("Open selected file")))
        } catch (_: Exception) {
            // Every failure, including a missing viewer, produces this same message.
            errorState.value = "No viewer is available. Save a copy and open it in a compatible app."
        }
    }
}
