/*
 * Packages the dictation action of the memo workspace as a no-argument callback. The constructor
 * captures the workspace's shared Compose state holders, stores, preferences, coroutine scope,
 * mutex and API client. Each call hides the composer menu and then hands every captured value, in
 * constructor order, to record with the mode string "dictation". Because the MutableState objects
 * are captured rather than their values, record sees and can change whatever the workspace state
 * holds at the moment of the call, not at construction.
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
 * Implementing () -> Unit lets an instance be passed wherever a plain click or menu callback is
 * expected. pickerSession is the only captured value that is a fixed String. requestPermission is
 * a function that takes two strings and returns a Boolean.
 */
internal class MemoWorkspaceDictationStart(
    private val showComposerMenu: MutableState<Boolean>,
    private val lifecycle: Lifecycle,
    private val context: Context,
    private val microphonePrefs: SharedPreferences,
    private val recording: MutableState<Boolean>,
    private val recordingStarting: MutableState<Boolean>,
    private val importingAttachments: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val aiAllowed: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val recordMode: MutableState<String?>,
    private val playback: MemoPlaybackController,
    private val voiceStore: VoiceDraftStore,
    private val stagedMemoRefs: MutableState<List<MemoReference>>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val recalls: RecalledMessageStore,
    private val prefs: SharedPreferences,
    private val attachmentStore: AttachmentStore,
    private val scope: CoroutineScope,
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
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val draft: MutableState<String>,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>,
    private val requestPermission: (String, String) -> Boolean,
    private val pickerSession: String,
    private val permissionHelp: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before record runs, so it is already hidden whatever record then does
        // or returns.
        showComposerMenu.value = false
        // Starts a recording in dictation mode with the workspace state.
        record(lifecycle, context, microphonePrefs, recording, recordingStarting, importingAttachments, sending, aiAllowed, notice, recordMode, playback, voiceStore, stagedMemoRefs, recorder, recordingFile, recalls, prefs, attachmentStore, scope, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground, syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery, previewAttachment, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls, requestPermission, pickerSession, permissionHelp, "dictation")
    }
}
