/*
 * Tears down a memo workspace when Compose disposes the effect that returned this object.
 * dispose() closes playback, clears the foreground flag and granted recording mode, cancels this
 * picker session's pending permission request, and stops any recording still running. Only after
 * all of that does it close the API client and give up picker ownership. Every dependency is
 * captured at construction because the stop-recording path needs nearly all of the workspace's
 * shared state.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.io.File

/** Closes workspace resources when the composition leaves. */
internal class MemoWorkspaceDispose(
    private val playback: MemoPlaybackController,
    private val permissionGate: VoicePermissionGate,
    private val pickerSession: String,
    private val api: MemoApi,
    private val pickerOwner: MutableState<String?>,
    private val foreground: MutableState<Boolean>,
    private val grantedRecordingMode: MutableState<String?>,
    private val recording: MutableState<Boolean>,
    private val voiceStore: VoiceDraftStore,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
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
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val consumedDictations: MutableState<Set<String>>,
    private val removedDraftIds: MutableState<Set<String>>,
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val context: Context,
    private val draft: MutableState<String>,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>
) : DisposableEffectResult {
    // Runs once per effect disposal. The steps go in this order so that recording is stopped and
    // cleaned up before the API client it is handed gets closed.
    override fun dispose() {
        playback.close()
        // pollMemoWorkspace sets this flag to true when it starts. Setting it to false here tells
        // any code that checks it, including sync, that the workspace is no longer in front.
        foreground.value = false
        // Cancels only requests tagged with this session's key, so permission flows started by
        // other sessions are left alone.
        permissionGate.cancel(pickerSession)
        grantedRecordingMode.value = null
        // Only an active recording is stopped. The shared state is passed through unchanged, and
        // the final argument is always false when called from here.
        if (recording.value) stopRecording(
            voiceStore,
            recorder,
            recordingFile,
            recording,
            notice,
            recalls,
            prefs,
            attachmentStore,
            scope,
            aiAllowed,
            stagedMemoRefs,
            pendingCount,
            followChat,
            unreadUpdate,
            latestRequest,
            messages,
            gate,
            api,
            foreground,
            syncRequested,
            syncing,
            attachmentsEnabled,
            consumedDictations,
            removedDraftIds,
            playback,
            voiceRecovery,
            previewAttachment,
            context,
            draft,
            hasOlder,
            memoFingerprint,
            memoRefresh,
            failedPolls,
            false
        )
        // Closed after stopRecording returns, so the api passed into that call is still open while
        // it runs.
        api.close()
        // Ownership is cleared only if this session still holds it, so an owner that has since
        // been set by another session is not wiped out.
        if (pickerOwner.value == pickerSession) pickerOwner.value = null
    }
}
