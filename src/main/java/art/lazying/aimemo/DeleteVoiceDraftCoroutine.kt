/*
 * Deletes one voice draft on the server, then updates local state. After the request succeeds, it
 * marks the id removed, drops matching messages, removes the id from the saved pending-dictation
 * set, posts a notice and runs a full sync. The class is a suspend function of CoroutineScope, so
 * an instance can be passed to a coroutine builder such as launch as its block. Most fields are
 * only forwarded to sync. deletingDraftIds loses the id on every outcome, including cancellation.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class DeleteVoiceDraftCoroutine(
    private val api: MemoApi,
    private val id: String,
    private val prefs: SharedPreferences,
    private val removedDraftIds: MutableState<Set<String>>,
    private val messages: MutableState<List<JSONObject>>,
    private val notice: MutableState<String?>,
    private val gate: Mutex,
    private val attachmentStore: AttachmentStore,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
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
    private val failedPolls: MutableState<Int>,
    private val deletingDraftIds: MutableState<Set<String>>,
) : suspend (CoroutineScope) -> Unit {
    // Local state changes only after the server request returns without throwing, so a failed
    // request leaves the draft in messages and out of removedDraftIds.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            api.request("/api/drafts/delete", JSONObject().put("id", id))
            // removedDraftIds is also passed to sync below, so it already holds this id when sync
            // runs.
            removedDraftIds.value = removedDraftIds.value + id
            messages.value = messages.value.filter { it.optString("id") != id }
            val pending = prefs.getStringSet("pending_dictations", emptySet()) ?: emptySet()
            // `pending - id` builds a new set rather than changing the one getStringSet returned,
            // and an absent id leaves it equal. commit writes synchronously before the notice and
            // sync follow.
            prefs.edit().putStringSet("pending_dictations", pending - id).commit()
            notice.value = "Voice draft deleted. Your message text is unchanged."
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
                failedPolls,
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a deletion
            // failure.
            throw e
        } catch (e: Exception) {
            // Any other exception, whether from the request or from sync, replaces the notice with
            // memoErrorMessage's result for this fallback text.
            notice.value = memoErrorMessage(
                e,
                "Could not confirm voice draft deletion. Refresh before trying again."
            )
        } finally {
            // The draft is no longer in flight, whatever the outcome.
            deletingDraftIds.value = deletingDraftIds.value - id
        }
    }
}
