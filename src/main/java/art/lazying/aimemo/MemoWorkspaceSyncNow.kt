/*
 * Exposes the sync-now action as a direct pass-through to sync, forwarding every parameter in the
 * same order. It adds no try block, unlike retryConfirm. Any exception thrown by sync therefore
 * reaches whoever called syncNow.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * The sync-now action: runs a full synchronization of the workspace state.
 */
internal suspend fun syncNow(
    gate: Mutex,
    prefs: SharedPreferences,
    api: MemoApi,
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
    // The arguments are positional, and several share a type, such as the many
    // MutableState<Boolean> values. Swapping two of them would still compile but would wire the
    // wrong state into sync, so keep this order matching sync's declaration.
    sync(gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh, failedPolls)
}
