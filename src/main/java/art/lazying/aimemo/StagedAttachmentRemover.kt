/*
 * Removes one staged attachment by id through the store, then reloads the shared list from the
 * store so the screen matches it.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class StagedAttachmentRemover(
    private val attachmentStore: AttachmentStore,
    private val stagedAttachments: MutableState<List<MemoAttachment>>,
    private val attachmentNotice: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        try {
            attachmentStore.removeStaged(id)
            stagedAttachments.value = attachmentStore.staged()
            attachmentNotice.value = ""
        } catch (error: Exception) {
            attachmentNotice.value = error.message ?: "Could not remove this file"
        }
    }
}
