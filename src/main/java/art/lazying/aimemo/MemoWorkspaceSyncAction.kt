/*
 * Bundles many shared state holders, stores and services into one suspend callback that runs sync
 * with them. The constructor captures every reference once, and each invoke passes those same
 * objects on. Whatever sync writes into the MutableState fields is therefore what other readers of
 * those holders see. The Mutex, scope and stores come from the caller, so holders built from the
 * same instances share one lock and one set of state.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Parameter order here is free because invoke forwards everything by name, but a new parameter
 * must be added both here and in the call below.
 */
internal class MemoWorkspaceSyncAction(
    private val gate: Mutex,
    private val prefs: SharedPreferences,
    private val api: MemoApi,
    private val attachmentStore: AttachmentStore,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val scope: CoroutineScope,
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Named arguments matter here because many parameters share a type. There are eight
        // MutableState<Boolean> values and three MutableState<Int> values, so swapping syncing and
        // foreground by position would still compile but wire the wrong state.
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
            failedPolls = failedPolls,
        )
    }
}
