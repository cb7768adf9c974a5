/*
 * Keeps the workspace in sync by calling sync in a loop until the polling coroutine scope is
 * cancelled. It first marks the workspace as foreground and resets the failure count. After each
 * sync it picks the next wait from the shared state: exponential backoff when failedPolls is
 * nonzero, 1 s while work is pending or running, and 8 s when idle.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import kotlin.math.min

/** Syncs repeatedly while the workspace is active, backing off after failed polls. */
internal suspend fun pollMemoWorkspace(
    pollScope: CoroutineScope,
    gate: Mutex,
    prefs: SharedPreferences,
    api: MemoApi,
    attachmentStore: AttachmentStore,
    recalls: RecalledMessageStore,
    voiceStore: VoiceDraftStore,
    scope: CoroutineScope,
    foreground: MutableState<Boolean>,
    failedPolls: MutableState<Int>,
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
    memoRefresh: MutableState<Int>
) {
    foreground.value = true
    // Each new polling run starts with no backoff, whatever failure count an earlier run left
    // behind.
    failedPolls.value = 0
    // Checked only between rounds. Cancelling the scope during delay also ends the function,
    // because delay is a cancellable suspension.
    while (pollScope.isActive) {
        // The delay chosen below reads failedPolls and pendingCount after this call, so it
        // reflects whatever state sync leaves behind.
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
        // Polling speeds up while the server has unfinished work, meaning a local pending count or
        // any message whose status is queued, running or transcribing.
        val active = pendingCount.value > 0 ||
            messages.value.any { it.optString("status") in listOf("queued", "running", "transcribing") }
        val delayMs = when {
            // Failures take priority over activity. For example, 1 failure gives 1000 shl 1 = 2000
            // ms, 4 failures give 16000 ms, and 5 or more give 32000 ms, which is capped to 30000
            // ms.
            failedPolls.value > 0 -> min(30_000L, 1_000L shl min(failedPolls.value, 5))
            active -> 1_000L
            else -> 8_000L
        }
        delay(delayMs)
    }
}
