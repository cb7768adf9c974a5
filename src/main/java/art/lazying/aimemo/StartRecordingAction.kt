/*
 * Wraps record as a no-argument callback that starts a recording, always in "audio" mode. The
 * constructor holds what record needs: the lifecycle and context, a separate microphone
 * preferences store next to the general prefs, the recorder and recording file holders, the shared
 * send and sync states, and a permission request function taking two strings and returning a
 * Boolean. invoke passes all of them through, adding only the mode.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * lifecycle, context, pickerSession and requestPermission are fixed when the action is created.
 * The MutableState fields are shared holders that record reads and changes during the call.
 * recorderState and recordingFileState hold the active MediaRecorder and its output File between
 * this start call and later use by other code. microphonePrefs and prefs are distinct stores and
 * must not be swapped.
 */
internal class StartRecordingAction(
    private val lifecycle: Lifecycle,
    private val context: Context,
    private val microphonePrefs: SharedPreferences,
    private val recordingState: MutableState<Boolean>,
    private val recordingStartingState: MutableState<Boolean>,
    private val importingAttachmentsState: MutableState<Boolean>,
    private val sendingState: MutableState<Boolean>,
    private val aiAllowedState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val recordModeState: MutableState<String?>,
    private val playback: MemoPlaybackController,
    private val voiceStore: VoiceDraftStore,
    private val stagedMemoRefsState: MutableState<List<MemoReference>>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val recordingFileState: MutableState<File?>,
    private val recalls: RecalledMessageStore,
    private val prefs: SharedPreferences,
    private val attachmentStore: AttachmentStore,
    private val scope: CoroutineScope,
    private val pendingCountState: MutableState<Int>,
    private val followChatState: MutableState<Boolean>,
    private val unreadUpdateState: MutableState<Boolean>,
    private val latestRequestState: MutableState<Int>,
    private val messagesState: MutableState<List<JSONObject>>,
    private val gate: Mutex,
    private val api: MemoApi,
    private val foregroundState: MutableState<Boolean>,
    private val syncRequestedState: MutableState<Boolean>,
    private val syncingState: MutableState<Boolean>,
    private val attachmentsEnabledState: MutableState<Boolean>,
    private val consumedDictationsState: MutableState<Set<String>>,
    private val removedDraftIdsState: MutableState<Set<String>>,
    private val voiceRecoveryState: MutableState<List<VoiceDraft>>,
    private val previewAttachmentState: MutableState<MemoAttachment?>,
    private val draftState: MutableState<String>,
    private val hasOlderState: MutableState<Boolean>,
    private val memoFingerprintState: MutableState<String>,
    private val memoRefreshState: MutableState<Int>,
    private val failedPollsState: MutableState<Int>,
    private val requestPermission: (String, String) -> Boolean,
    private val pickerSession: String,
    private val permissionHelpState: MutableState<String?>,
) : () -> Unit {
    // Each tap calls record afresh with the captured objects. The class itself keeps no flag
    // against double starts; recordingState and recordingStartingState are what record is given
    // for that purpose.
    override fun invoke() {
        // Arguments are positional and must match record's parameter order. Several have identical
        // types, including many MutableState<Boolean> holders and the two SharedPreferences, so a
        // reordering compiles but silently crosses states. The final "audio" literal is the only
        // argument not taken from a constructor field, which is how this action selects audio
        // recording.
        record(
            lifecycle,
            context,
            microphonePrefs,
            recordingState,
            recordingStartingState,
            importingAttachmentsState,
            sendingState,
            aiAllowedState,
            noticeState,
            recordModeState,
            playback,
            voiceStore,
            stagedMemoRefsState,
            recorderState,
            recordingFileState,
            recalls,
            prefs,
            attachmentStore,
            scope,
            pendingCountState,
            followChatState,
            unreadUpdateState,
            latestRequestState,
            messagesState,
            gate,
            api,
            foregroundState,
            syncRequestedState,
            syncingState,
            attachmentsEnabledState,
            consumedDictationsState,
            removedDraftIdsState,
            voiceRecoveryState,
            previewAttachmentState,
            draftState,
            hasOlderState,
            memoFingerprintState,
            memoRefreshState,
            failedPollsState,
            requestPermission,
            pickerSession,
            permissionHelpState,
            "audio",
        )
    }
}
