/*
 * Retries a failed attachment upload for one message by re-queuing the attachment in the store and
 * then starting a full sync in the given coroutine scope. The class mainly holds the many shared
 * state holders that sync needs and forwards them unchanged. Only attachmentNotice stays here, to
 * report a retry that could not be started.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal class RetryAttachmentAction(
    private val attachmentStore: AttachmentStore,
    private val msg: JSONObject,
    private val scope: CoroutineScope,
    private val gate: Mutex,
    private val prefs: SharedPreferences,
    private val api: MemoApi,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val foreground: MutableState<Boolean>,
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val aiAllowed: MutableState<Boolean>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val pendingCount: MutableState<Int>,
    private val consumedDictations: MutableState<Set<String>>,
    private val removedDraftIds: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
    private val messages: MutableState<List<JSONObject>>,
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val context: Context,
    private val followChat: MutableState<Boolean>,
    private val unreadUpdate: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val notice: MutableState<String?>,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>,
    private val attachmentNotice: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // If retry throws, control jumps to the catch before launch runs, so no sync is started
        // for a retry that failed.
        try {
            // Re-queue the failed attachment, then sync so the upload is attempted again.
            attachmentStore.retry(msg.getString("id"))
            // launch returns at once, so invoke does not wait for the sync. The try block covers
            // only retry and the launch call itself, and errors thrown inside sync do not reach
            // the catch below.
            scope.launch {
                // The store passed here is the same one retry just updated, and the scope is
                // handed on as well.
                sync(
                    gate,
                    prefs,
                    api,
                    attachmentStore,
                    recalls,
                    voiceStore,
                    scope,
                    foreground,
                    syncRequested,
                    syncing,
                    aiAllowed,
                    attachmentsEnabled,
                    pendingCount,
                    consumedDictations,
                    removedDraftIds,
                    playback,
                    messages,
                    voiceRecovery,
                    previewAttachment,
                    context,
                    followChat,
                    unreadUpdate,
                    draft,
                    notice,
                    hasOlder,
                    memoFingerprint,
                    memoRefresh,
                    failedPolls
                )
            }
        } catch (e: Exception) {
            // An exception with a null message falls back to the fixed text, so this notice is
            // never set to null on failure.
            attachmentNotice.value = e.message ?: "Could not retry"
        }
    }

}
