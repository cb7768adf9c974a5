/*
 * A no-argument callable that confirms deleting one draft message. It reads the message id, closes
 * the confirmation by clearing deletingDraft, and marks the id as in progress in deletingDraftIds.
 * It then launches DeleteVoiceDraftCoroutine in the given scope, passing the shared UI state, the
 * stores and that id. invoke returns as soon as the coroutine is launched, so the removal itself
 * runs asynchronously. The deletingDraftIds state is handed to that coroutine, and this class
 * never takes the id back out.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal class DeleteDraftAction(
    private val msg: JSONObject,
    private val scope: CoroutineScope,
    private val deletingDraft: MutableState<JSONObject?>,
    private val deletingDraftIds: MutableState<Set<String>>,
    private val api: MemoApi,
    private val prefs: SharedPreferences,
    private val removedDraftIds: MutableState<Set<String>>,
    private val messages: MutableState<List<JSONObject>>,
    private val notice: MutableState<String?>,
    private val gate: Mutex,
    private val attachmentStore: AttachmentStore,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val foreground: MutableState<Boolean>,
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val aiAllowed: MutableState<Boolean>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val pendingCount: MutableState<Int>,
    private val consumedDictations: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val context: Context,
    private val followChat: MutableState<Boolean>,
    private val unreadUpdate: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // getString throws if "id" is missing or null, and this happens before any state is
        // changed.
        val id = msg.getString("id")
        deletingDraft.value = null
        // Assigning a new set is what lets observers see the change. For example, {"a"} plus "b"
        // gives {"a","b"}, and adding an id that is already there leaves the set as it was.
        deletingDraftIds.value = deletingDraftIds.value + id
        // The coroutine's lifetime follows the supplied scope, not this action.
        scope.launch(
            block = DeleteVoiceDraftCoroutine(
                api, id, prefs,
                removedDraftIds, messages, notice, gate, attachmentStore, recalls,
                voiceStore, scope, foreground, syncRequested, syncing,
                aiAllowed, attachmentsEnabled, pendingCount,
                consumedDictations, playback, voiceRecovery, previewAttachment, context,
                followChat, unreadUpdate, draft, hasOlder,
                memoFingerprint, memoRefresh, failedPolls, deletingDraftIds
            )
        )
    }
}
