/*
 * Recalls one sent message. It takes the shared Mutex without waiting and asks the server to
 * recall the message. On confirmation it records the recall locally, completes any matching outbox
 * entry and shows a notice, while failures other than cancellation become a recallError message.
 * Busy state and the lock are cleared in finally, and a full sync then runs with the same gate and
 * state whether or not the recall succeeded.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun recallMessage(
    gate: Mutex,
    message: JSONObject,
    playback: MemoPlaybackController,
    api: MemoApi,
    prefs: SharedPreferences,
    attachmentStore: AttachmentStore,
    voiceStore: VoiceDraftStore,
    recallError: MutableState<String>,
    recallBusy: MutableState<Boolean>,
    recalls: RecalledMessageStore,
    messages: MutableState<List<JSONObject>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    context: Context,
    consumedDictations: MutableState<Set<String>>,
    recalling: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    aiAllowed: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    removedDraftIds: MutableState<Set<String>>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    draft: MutableState<String>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>
) {
    // tryLock does not suspend, so if the gate is already held the recall is skipped entirely,
    // including the sync at the end.
    if (!gate.tryLock()) {
        recallError.value = "Sync is in progress. Try recalling the message again."
        return
    }
    recallBusy.value = true
    recallError.value = ""
    try {
        val messageId = message.getString("id")
        playback.recall(messageId)
        val response = api.request(
            "/api/messages/recall",
            JSONObject().put("id", messageId)
        )
        // The response must carry both a "recalled" status and the same id; anything else, such as
        // a mismatched id, is treated as a failure.
        if (response.optString("status") != "recalled" || response.optString("id") != messageId) {
            throw IllegalStateException("Could not confirm recall. Refresh and try again.")
        }
        // Local recall bookkeeping runs only after the server has confirmed the recall.
        rememberRecalls(
            recalls = recalls,
            playback = playback,
            prefs = prefs,
            messages = messages,
            voiceRecovery = voiceRecovery,
            previewAttachment = previewAttachment,
            context = context,
            consumedDictations = consumedDictations,
            ids = listOf(messageId)
        )
        // The outbox is a JSON array stored in prefs and defaults to empty. Only the first entry
        // with this id is completed, and its voice draft is forgotten when the entry carries
        // audio.
        val outbox = objects(JSONArray(prefs.getString("outbox", "[]")))
        outbox.firstOrNull { it.getString("id") == messageId }?.let { entry ->
            attachmentStore.complete(entry)
            if (entry.has("audio")) voiceStore.forget(messageId, true)
        }
        // This is cleared only on success, so a failed recall leaves recalling set.
        recalling.value = null
        notice.value = "Message recalled. Previously saved memos are unchanged."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A missing id in the message also ends up here, as a JSON error.
        recallError.value = memoErrorMessage(
            error,
            "Could not confirm recall. Refresh before trying again."
        )
    } finally {
        recallBusy.value = false
        // The gate is released before sync, which receives the same gate.
        gate.unlock()
    }
    sync(
        gate = gate,
        prefs = prefs,
        api = api,
        attachmentStore = attachmentStore,
        recalls = recalls,
        voiceStore = voiceStore,
        scope = scope,
        foreground = foreground,
        syncRequested = syncRequested,
        syncing = syncing,
        aiAllowed = aiAllowed,
        attachmentsEnabled = attachmentsEnabled,
        pendingCount = pendingCount,
        consumedDictations = consumedDictations,
        removedDraftIds = removedDraftIds,
        playback = playback,
        messages = messages,
        voiceRecovery = voiceRecovery,
        previewAttachment = previewAttachment,
        context = context,
        followChat = followChat,
        unreadUpdate = unreadUpdate,
        draft = draft,
        notice = notice,
        hasOlder = hasOlder,
        memoFingerprint = memoFingerprint,
        memoRefresh = memoRefresh,
        failedPolls = failedPolls
    )
}
