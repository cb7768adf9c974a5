/*
 * Click handler that stores the chosen attachment in shared preview state, replacing any earlier
 * selection.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class PreviewAttachmentAction(
    private val previewAttachment: MutableState<MemoAttachment?>,
) : (MemoAttachment) -> Unit {
    override fun invoke(attachment: MemoAttachment) {
        previewAttachment.value = attachment
    }
}
