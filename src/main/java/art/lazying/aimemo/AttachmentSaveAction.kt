/*
 * Starts the system create-document flow for an attachment, prefilling its name and content type,
 * and reports a message if the flow cannot be launched.
 */
package art.lazying.aimemo

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class AttachmentSaveAction(
    private val save: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val item: MemoAttachment,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            // The chosen destination arrives later through the launcher's result callback, not
            // here.
            save.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(item.contentType)
                    .putExtra(Intent.EXTRA_TITLE, item.name)
            )
        } catch (_: Exception) {
            errorState.value = "System file saver is unavailable on this device."
        }
    }
}
