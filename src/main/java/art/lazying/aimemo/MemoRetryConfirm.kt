/*
 * Asks the server to retry one message, then refreshes the workspace by running the shared sync
 * with all the state passed through unchanged. The request and the sync run inside one try block.
 * An exception from either step becomes the notice text instead of reaching the caller.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Asks the server to retry a failed message, then re-synchronizes. A failure is
 * reported through the notice.
 */
internal suspend fun retryConfirm(
    api: MemoApi,
    msg: JSONObject,
    gate: Mutex,
    prefs: SharedPreferences,
    attachmentStore: AttachmentStore,
    recalls: RecalledMessageStore,
    voiceStore: VoiceDraftStore,
    scope: CoroutineScope,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    aiAllowed: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    playback: MemoPlaybackController,
    messages: MutableState<List<JSONObject>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    context: Context,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    draft: MutableState<String>,
    notice: MutableState<String?>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>
) {
    try {
        // If the message has no "id", getString throws a JSONException before any request is sent.
        // That exception is then handled like a request failure.
        api.request("/api/messages/retry", JSONObject().put("id", msg.getString("id")))
        // Runs only once the retry request has returned without throwing. Until then, the list
        // still shows the failed message.
        sync(gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh, failedPolls)
    } catch (error: Exception) {
        // Any earlier notice is overwritten. When the request itself fails, no sync runs, so the
        // message list stays as it was.
        notice.value = memoErrorMessage(error, "Could not confirm the retry. Refresh before trying again.")
    }
}
