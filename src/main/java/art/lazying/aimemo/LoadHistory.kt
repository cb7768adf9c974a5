/*
 * Loads one page of older messages. The oldest shown message's created_at is the cursor; recall
 * ids reported by the server are applied, and the older page is placed ahead of the current list
 * after recalled messages are filtered out. Any exception ends in a notice instead of escaping.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import org.json.JSONObject

// Loads the page of messages older than the oldest one shown and prepends it.
internal suspend fun loadHistory(
    api: MemoApi,
    recalls: RecalledMessageStore,
    followChatState: MutableState<Boolean>,
    messagesState: MutableState<List<JSONObject>>,
    playback: MemoPlaybackController,
    prefs: SharedPreferences,
    voiceRecoveryState: MutableState<List<VoiceDraft>>,
    previewAttachmentState: MutableState<MemoAttachment?>,
    context: Context,
    consumedDictationsState: MutableState<Set<String>>,
    hasOlderState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
) {
    try {
        // This is cleared before anything else, so it stays false even on an early return or a
        // failed request.
        followChatState.value = false
        // With no messages there is no cursor, so the function returns without a request.
        val oldest = messagesState.value.firstOrNull()?.optString("created_at") ?: return
        // The cursor is URL-encoded so characters such as "+" and ":" survive the query string.
        val json = api.request("/api/messages?before=${URLEncoder.encode(oldest, "UTF-8")}")
        val recalledIds = json.optJSONArray("recalled_ids")
        if (recalledIds != null) {
            // Recalls are handled before the merge below, so the filter works on the updated
            // store.
            rememberRecalls(
                recalls,
                playback,
                prefs,
                messagesState,
                voiceRecoveryState,
                previewAttachmentState,
                context,
                consumedDictationsState,
                List(recalledIds.length()) { recalledIds.getString(it) },
            )
        }
        val older = json.getJSONArray("messages").objects()
        // The older page comes first, so the oldest messages stay at the top. The whole list is
        // filtered again, not just the new page.
        messagesState.value = recalls.filter(older + messagesState.value)
        // A missing "has_more" is read as false, which ends further history loading.
        hasOlderState.value = json.optBoolean("has_more")
    } catch (error: Exception) {
        noticeState.value = error.memoErrorMessage("Could not load history. Try again.")
    }
}
