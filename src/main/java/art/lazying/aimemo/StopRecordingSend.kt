/*
 * Forwards its 33 captured dependencies to stopRecording, followed by a single trailing false.
 * Every MutableState is passed as the holder, not its value, so stopRecording reads the values
 * current at call time, and any writes it makes reach the same state the screen observes. The
 * object keeps no state of its own beyond these references and can be invoked more than once.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.io.File

/**
 * Build this with the same holders the screen uses; separately created holders would not be seen
 * by the rest of the screen.
 */
internal class StopRecordingSend(
    private val voiceStore: VoiceDraftStore,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val recording: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val recalls: RecalledMessageStore,
    private val prefs: SharedPreferences,
    private val attachmentStore: AttachmentStore,
    private val scope: CoroutineScope,
    private val aiAllowed: MutableState<Boolean>,
    private val stagedMemoRefs: MutableState<List<MemoReference>>,
    private val pendingCount: MutableState<Int>,
    private val followChat: MutableState<Boolean>,
    private val unreadUpdate: MutableState<Boolean>,
    private val latestRequest: MutableState<Int>,
    private val messages: MutableState<List<JSONObject>>,
    private val gate: Mutex,
    private val api: MemoApi,
    private val foreground: MutableState<Boolean>,
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val consumedDictations: MutableState<Set<String>>,
    private val removedDraftIds: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val context: Context,
    private val draft: MutableState<String>,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must match stopRecording's parameter list
        // exactly; a new field has to be inserted at the matching position. This call passes one
        // argument fewer than the call in StopRecordingWithDictation, so stopRecording must accept
        // both lengths, through a default value or an overload.
        stopRecording(voiceStore, recorder, recordingFile, recording, notice, recalls, prefs, attachmentStore, scope, aiAllowed, stagedMemoRefs, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground, syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, playback, voiceRecovery, previewAttachment, context, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls, false)
    }
}
