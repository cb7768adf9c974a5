/*
 * Wraps a call to pickFiles in a no-argument callback, so a composable can trigger it without
 * holding all the picker, busy-flag and staging state itself.
 */
package art.lazying.aimemo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

/**
 * Each state holder is captured by reference, so pickFiles reads the current recording, sending
 * and importing flags at call time. The only difference from MemoWorkspacePickFilesTrue is the
 * final literal false passed on.
 */
internal class MemoWorkspacePickFilesFalse(
    private val pickerOwner: MutableState<String?>,
    private val pickerSession: String,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val recordingStarting: MutableState<Boolean>,
    private val importingAttachments: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val stagedAttachments: MutableState<List<MemoAttachment>>,
    private val showComposerMenu: MutableState<Boolean>,
    private val attachmentNotice: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pickFiles(pickerOwner, pickerSession, imagePicker, filePicker, attachmentsEnabled, recording, recordingStarting, importingAttachments, sending, stagedAttachments, showComposerMenu, attachmentNotice, false)
    }
}
