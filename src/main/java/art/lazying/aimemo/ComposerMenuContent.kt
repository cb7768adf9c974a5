/*
 * Builds the composer's overflow menu: a memo-reference item, a dictation item, gallery and file
 * pickers, and footer hint text. It is an extension on ColumnScope, so the items stack inside the
 * caller's menu column. Each item's click handler gets its state from the parameters. Dictation
 * closes the menu itself and then hands off to toggleDictation. The memo and picker items get
 * handlers from PickMemosFromComposer and the MemoWorkspacePickFiles variants, which receive
 * showComposerMenu themselves. The enabled flags come from the caller, while the hint text is
 * chosen here from attachmentsEnabled, the staged count and aiAllowed.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * This function holds no state of its own; every MutableState is hoisted and shared with the rest
 * of the composer. Because it reads attachmentsEnabled, stagedAttachments and aiAllowed during
 * composition, it recomposes when those change, and the hints stay current while the menu is open.
 */
@Composable
internal fun ColumnScope.ComposerMenuContent(
    canRecord: Boolean,
    canAddAttachments: Boolean,
    showComposerMenu: MutableState<Boolean>,
    composerBusy: Boolean,
    prefs: SharedPreferences,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    syncing: MutableState<Boolean>,
    pendingRefId: MutableState<String?>,
    referenceFromAt: MutableState<Boolean>,
    pickerSaveError: MutableState<String?>,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    pickerMemoRefs: MutableState<List<MemoReference>>,
    showMemoPicker: MutableState<Boolean>,
    lifecycle: Lifecycle,
    context: Context,
    microphonePrefs: SharedPreferences,
    recording: MutableState<Boolean>,
    recordingStarting: MutableState<Boolean>,
    importingAttachments: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    aiAllowed: MutableState<Boolean>,
    notice: MutableState<String?>,
    recordMode: MutableState<String?>,
    playback: MemoPlaybackController,
    voiceStore: VoiceDraftStore,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recalls: RecalledMessageStore,
    attachmentStore: AttachmentStore,
    scope: CoroutineScope,
    pendingCount: MutableState<Int>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    latestRequest: MutableState<Int>,
    messages: MutableState<List<JSONObject>>,
    gate: Mutex,
    api: MemoApi,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    draft: MutableState<String>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>,
    requestPermission: (String, String) -> Boolean,
    pickerSession: String,
    permissionHelp: MutableState<String?>,
    pickerOwner: MutableState<String?>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    filePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    stagedAttachments: MutableState<List<MemoAttachment>>,
    attachmentNotice: MutableState<String?>,
) {
    // The handler is the value returned by PickMemosFromComposer, rebuilt on each recomposition,
    // so it captures that composition's composerBusy. This item has no enabled argument, so
    // canRecord and canAddAttachments never disable it. Any gating happens inside the handler.
    DropdownMenuItem(
        text = {
            Text(
                uiText("Reference memo"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        onClick = PickMemosFromComposer(
            showComposerMenu, composerBusy, prefs, focusManager, keyboardController, syncing, pendingRefId,
            referenceFromAt, pickerSaveError, stagedMemoRefs, pickerMemoRefs, showMemoPicker,
        ),
        leadingIcon = {
            Icon(
                Icons.Outlined.AttachFile,
                contentDescription = null,
            )
        },
    )
    // The menu flag is cleared before toggleDictation runs, so the menu closes whatever dictation
    // then does, for example asking for a permission through requestPermission or setting
    // permissionHelp. The item is disabled when canRecord is false, and the aiAllowed hint at the
    // bottom explains one reason for that.
    DropdownMenuItem(
        text = {
            Text(
                uiText("Dictate"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        onClick = {
            showComposerMenu.value = false
            toggleDictation(
                lifecycle = lifecycle,
                context = context,
                microphonePrefs = microphonePrefs,
                recording = recording,
                recordingStarting = recordingStarting,
                importingAttachments = importingAttachments,
                sending = sending,
                aiAllowed = aiAllowed,
                notice = notice,
                recordMode = recordMode,
                playback = playback,
                voiceStore = voiceStore,
                stagedMemoRefs = stagedMemoRefs,
                recorder = recorder,
                recordingFile = recordingFile,
                recalls = recalls,
                prefs = prefs,
                attachmentStore = attachmentStore,
                scope = scope,
                pendingCount = pendingCount,
                followChat = followChat,
                unreadUpdate = unreadUpdate,
                latestRequest = latestRequest,
                messages = messages,
                gate = gate,
                api = api,
                foreground = foreground,
                syncRequested = syncRequested,
                syncing = syncing,
                attachmentsEnabled = attachmentsEnabled,
                consumedDictations = consumedDictations,
                removedDraftIds = removedDraftIds,
                voiceRecovery = voiceRecovery,
                previewAttachment = previewAttachment,
                draft = draft,
                hasOlder = hasOlder,
                memoFingerprint = memoFingerprint,
                memoRefresh = memoRefresh,
                failedPolls = failedPolls,
                requestPermission = requestPermission,
                pickerSession = pickerSession,
                permissionHelp = permissionHelp,
            )
        },
        leadingIcon = {
            Icon(
                Icons.Outlined.Mic,
                contentDescription = null,
            )
        },
        enabled = canRecord,
    )
    // The divider separates the memo and dictation actions from the attachment pickers.
    HorizontalDivider()
    // The True and False handler variants take the same argument list. Which picker each one
    // launches, and how it uses pickerOwner and pickerSession, is decided inside those handlers.
    DropdownMenuItem(
        text = {
            Text(
                uiText("Gallery"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        onClick = MemoWorkspacePickFilesTrue(
            pickerOwner, pickerSession, imagePicker, filePicker, attachmentsEnabled, recording, recordingStarting,
            importingAttachments, sending, stagedAttachments, showComposerMenu, attachmentNotice,
        ),
        leadingIcon = {
            Icon(
                Icons.Outlined.Image,
                contentDescription = null,
            )
        },
        enabled = canAddAttachments,
    )
    // Files shares canAddAttachments with Gallery, so both attachment items are enabled or
    // disabled together.
    DropdownMenuItem(
        text = {
            Text(
                uiText("Files"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        onClick = MemoWorkspacePickFilesFalse(
            pickerOwner, pickerSession, imagePicker, filePicker, attachmentsEnabled, recording, recordingStarting,
            importingAttachments, sending, stagedAttachments, showComposerMenu, attachmentNotice,
        ),
        leadingIcon = {
            Icon(
                Icons.Outlined.InsertDriveFile,
                contentDescription = null,
            )
        },
        enabled = canAddAttachments,
    )
    // The hint always shows. The when picks the first matching branch from top to bottom.
    Text(
        when {
            // The server check comes first. With attachments disabled and four files staged, the
            // user sees the unavailable message, not the limit message.
            !attachmentsEnabled.value -> uiText("Images and files are unavailable on this server.")
            // Using >= instead of == keeps the full-list message if the staged list ever goes past
            // the limit. The figures written in these strings are separate from
            // AttachmentPolicy.MAX_FILES, so both must be edited together.
            stagedAttachments.value.size >= AttachmentPolicy.MAX_FILES -> uiText("4 files attached. Remove one to add another.")
            else -> uiText("Up to 4 files, 10 MiB each")
        },
        modifier = Modifier
            .widthIn(max = 260.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelSmall,
    )
    // This note depends only on aiAllowed. The Dictate item's enabled state comes separately from
    // canRecord.
    if (!aiAllowed.value) {
        // The same 260 dp width cap and padding as the attachment hint keep the two notes aligned
        // and wrapping alike.
        Text(
            uiText("Allow AI and speech processing to use Dictation."),
            modifier = Modifier
                .widthIn(max = 260.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
