/*
 * Removes one queued outbox entry while holding a Mutex, without waiting if the Mutex is busy.
 * Once it has the gate, it completes the entry's attachments and forgets its voice draft when the
 * entry carries audio. It then drops the entry from the visible messages, recounts the outbox
 * stored in prefs, closes the removal prompt and launches a sync. If any of these steps throws,
 * the exception text goes to attachmentNotice. The gate is released on every path once it has been
 * acquired.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

internal class RemovePendingAction(
    private val gate: Mutex,
    private val attachmentStore: AttachmentStore,
    private val entry: JSONObject,
    private val voiceStore: VoiceDraftStore,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<JSONObject>>,
    private val pendingCount: MutableState<Int>,
    private val removingPending: MutableState<JSONObject?>,
    private val api: MemoApi,
    private val recalls: RecalledMessageStore,
    private val foreground: MutableState<Boolean>,
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val aiAllowed: MutableState<Boolean>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val consumedDictations: MutableState<Set<String>>,
    private val removedDraftIds: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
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
) : () -> Unit {
    override fun invoke() {
        // Does nothing while another operation holds the gate.
        if (!gate.tryLock()) return
        // The early return sits outside this try, so finally unlocks only a gate this call
        // actually locked.
        try {
            try {
                // This runs first, so if it throws, the message list, count and prompt all stay
                // unchanged.
                attachmentStore.complete(entry, true)
                if (entry.has("audio")) voiceStore.forget(entry.getString("id"), true)
                // Builds a new list without the matching id. If any message lacks an "id",
                // getString throws and the catch handles it.
                messages.value = messages.value.filterNot { it.getString("id") == entry.getString("id") }
                // A missing "outbox" key falls back to "[]", which gives a count of 0. Stored text
                // that is not a JSON array throws and is caught below.
                pendingCount.value = JSONArray(prefs.getString("outbox", "[]")).length()
                // The prompt closes only after the earlier steps succeed. On failure it stays open
                // next to the notice.
                removingPending.value = null
                scope.launch {
                    sync(
                        gate, prefs, api, attachmentStore, recalls, voiceStore, scope,
                        foreground, syncRequested, syncing, aiAllowed,
                        attachmentsEnabled, pendingCount, consumedDictations,
                        removedDraftIds, playback, messages, voiceRecovery,
                        previewAttachment, context, followChat, unreadUpdate, draft,
                        notice, hasOlder, memoFingerprint, memoRefresh, failedPolls
                    )
                }
            } catch (error: Exception) {
                // An exception with a null message gets this fixed text instead.
                attachmentNotice.value = error.message ?: "Could not remove pending message"
            }
        } finally {
            gate.unlock()
        }
    }
}
