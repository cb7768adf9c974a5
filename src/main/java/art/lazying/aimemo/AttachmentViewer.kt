/*
 * Downloads one attachment into a fresh cache folder and shows it in a dialog. Retry bumps a
 * counter that restarts the download effect. A finished download is checked against the expected
 * size and decoded into a preview off the main thread. Only then are opening and saving offered.
 * Saving goes through a picker whose chosen location is handed to saveAttachment with the busy
 * flag, and that flag disables the save button.
 */
package art.lazying.aimemo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A sent attachment: downloaded into a folder of its own that goes when the viewer closes, shown
 * when it is an image, and opened in another app or saved as a copy.
 */
@Composable
internal fun AttachmentViewer(api: MemoApi, item: MemoAttachment, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A random folder per item means two viewers, or a reopened one, never share a file.
    val directory = remember(item) { File(context.cacheDir, "viewer/${UUID.randomUUID()}") }
    DisposableEffect(directory) { AttachmentViewerDisposable(directory) }
    // The file inside the folder is named by the attachment id.
    val file = remember(directory) { File(directory, item.id) }
    val attempt = remember { mutableStateOf(0) }
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<ImageBitmap?>(null) }
    val error = remember { mutableStateOf("") }
    // Keyed on the attempt counter, so each Retry runs the whole download again with the preview
    // and error state reset.
    LaunchedEffect(attempt.value) {
        ready.value = false
        error.value = ""
        try {
            api.download("/api/attachments?id=${item.id}", file, AttachmentCancelCheck(currentCoroutineContext()))
            // A length that differs from the item's size, for example 900 of 1000 bytes, counts as
            // a failure. error throws IllegalStateException with the Incomplete message.
            if (file.length() != item.size) error("Incomplete download. Please retry.")
            // Decoding runs on the IO dispatcher. A null preview just means no image is shown.
            preview.value = withContext(Dispatchers.IO) { loadImagePreview(item, file) }
            ready.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure removes the partial file. Only the size message is shown as is; every
            // other message is replaced by a generic one.
            file.delete()
            error.value = e.message?.takeIf { it.startsWith("Incomplete") } ?: "Download failed. Try again."
        }
    }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        scope.launch { saveAttachment(busy, context, uri, file, error) }
    }
    // Read out here, so that a change recomposes the viewer and hands the dialog new content.
    val shown = ready.value
    val failure = error.value
    val image = preview.value
    val saving = busy.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${item.contentType} - ${AttachmentPolicy.sizeLabel(item.size)}", style = MaterialTheme.typography.bodySmall)
                // The bar shows only while there is neither a finished file nor an error.
                if (!shown && failure.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
                image?.let { Image(it, item.name, Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
                if (failure.isNotBlank()) Text(uiNotice(failure), style = MaterialTheme.typography.bodySmall)
                // Retry is offered only after a failed download, not after a failed open or save.
                if (!shown && failure.isNotBlank()) {
                    TextButton(onClick = AttachmentRetryAction(attempt)) { Text(uiText("Retry download")) }
                }
                if (shown) {
                    TextButton(onClick = AttachmentOpenAction(context, file, item, error)) { Text(uiText("Open in another app")) }
                    TextButton(onClick = AttachmentSaveAction(save, item, error), enabled = !saving) { Text(uiText("Save a copy")) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(uiText("Close")) } },
    )
}
