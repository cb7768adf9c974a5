/*
 * Unstages one memo link by id: the filtered list is saved to the store, then the shared list is
 * reloaded from what the store returns.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class StagedMemoRefRemover(
    private val attachmentStore: AttachmentStore,
    private val stagedMemoRefs: MutableState<List<MemoReference>>,
    private val attachmentNotice: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        try {
            // Keep every staged memo link except the one being removed.
            val remaining = mutableListOf<MemoReference>()
            for (ref in stagedMemoRefs.value) {
                if (ref.id != id) remaining.add(ref)
            }
            // Written even when no entry matched the id, and every entry sharing that id is
            // dropped.
            attachmentStore.setMemoRefs(remaining)
            stagedMemoRefs.value = attachmentStore.memoRefs()
        } catch (_: Exception) {
            attachmentNotice.value = "Could not save memo links on this device. Try again."
        }
    }
}
