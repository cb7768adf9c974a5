/*
 * Wraps the recall of one message as a no-argument callback. Invoking it launches a coroutine in
 * scope that calls recallMessage with the stored message and all the shared workspace state. The
 * class adds no logic of its own: its fields are captured at construction and passed through
 * unchanged, so whatever recallMessage writes lands in the same MutableState objects the caller
 * handed in. invoke returns once the coroutine is launched, without waiting for the recall to
 * finish.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal class MemoWorkspaceLaunchAction(
    val scope: CoroutineScope,
    val gate: Mutex,
    val message: JSONObject,
    val playback: MemoPlaybackController,
    val api: MemoApi,
    val prefs: SharedPreferences,
    val attachmentStore: AttachmentStore,
    val voiceStore: VoiceDraftStore,
    val recallError: MutableState<String>,
    val recallBusy: MutableState<Boolean>,
    val recalls: RecalledMessageStore,
    val messages: MutableState<List<JSONObject>>,
    val voiceRecovery: MutableState<List<VoiceDraft>>,
    val previewAttachment: MutableState<MemoAttachment?>,
    val context: Context,
    val consumedDictations: MutableState<Set<String>>,
    val recalling: MutableState<JSONObject?>,
    val notice: MutableState<String?>,
    val foreground: MutableState<Boolean>,
    val syncRequested: MutableState<Boolean>,
    val syncing: MutableState<Boolean>,
    val aiAllowed: MutableState<Boolean>,
    val attachmentsEnabled: MutableState<Boolean>,
    val pendingCount: MutableState<Int>,
    val removedDraftIds: MutableState<Set<String>>,
    val followChat: MutableState<Boolean>,
    val unreadUpdate: MutableState<Boolean>,
    val draft: MutableState<String>,
    val hasOlder: MutableState<Boolean>,
    val memoFingerprint: MutableState<String>,
    val memoRefresh: MutableState<Int>,
    val failedPolls: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The recall runs under scope's lifetime, so cancelling scope cancels a recall in flight.
        // Each invoke starts a separate coroutine, and nothing in this method stops a second call
        // while one is still running.
        scope.launch {
            // message is the JSONObject captured at construction and is not copied here, so
            // recallMessage sees any changes made to that object before the coroutine reads it.
            recallMessage(
                gate,
                message,
                playback,
                api,
                prefs,
                attachmentStore,
                voiceStore,
                recallError,
                recallBusy,
                recalls,
                messages,
                voiceRecovery,
                previewAttachment,
                context,
                consumedDictations,
                recalling,
                notice,
                scope,
                foreground,
                syncRequested,
                syncing,
                aiAllowed,
                attachmentsEnabled,
                pendingCount,
                removedDraftIds,
                followChat,
                unreadUpdate,
                draft,
                hasOlder,
                memoFingerprint,
                memoRefresh,
                failedPolls,
            )
        }
    }
}
