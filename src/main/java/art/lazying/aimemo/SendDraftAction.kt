/*
 * Wraps sendDraft as a no-argument function object, so the UI can pass it straight to a send
 * control. The constructor gathers every state holder, store and service that sendDraft needs, and
 * invoke forwards them unchanged. The class adds no logic of its own.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * composerBusy is the only plain value here. It is fixed when the action is created, while every
 * MutableState field is read by sendDraft when the call happens. A changed busy flag therefore
 * needs a new instance. gate, api, the stores and scope are shared with the other actions that
 * receive the same objects.
 */
internal class SendDraftAction(
    private val composerBusy: Boolean,
    private val attachmentStore: AttachmentStore,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val aiAllowedState: MutableState<Boolean>,
    private val draftState: MutableState<String>,
    private val stagedAttachmentsState: MutableState<List<MemoAttachment>>,
    private val attachmentsEnabledState: MutableState<Boolean>,
    private val sendingState: MutableState<Boolean>,
    private val stagedMemoRefsState: MutableState<List<MemoReference>>,
    private val attachmentNoticeState: MutableState<String?>,
    private val pendingCountState: MutableState<Int>,
    private val messagesState: MutableState<List<JSONObject>>,
    private val followChatState: MutableState<Boolean>,
    private val unreadUpdateState: MutableState<Boolean>,
    private val latestRequestState: MutableState<Int>,
    private val noticeState: MutableState<String?>,
    private val gate: Mutex,
    private val api: MemoApi,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val foregroundState: MutableState<Boolean>,
    private val syncRequestedState: MutableState<Boolean>,
    private val syncingState: MutableState<Boolean>,
    private val consumedDictationsState: MutableState<Set<String>>,
    private val removedDraftIdsState: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
    private val voiceRecoveryState: MutableState<List<VoiceDraft>>,
    private val previewAttachmentState: MutableState<MemoAttachment?>,
    private val context: Context,
    private val hasOlderState: MutableState<Boolean>,
    private val memoFingerprintState: MutableState<String>,
    private val memoRefreshState: MutableState<Int>,
    private val failedPollsState: MutableState<Int>,
) : () -> Unit {
    // Each call forwards the same captured objects. The class keeps no state between calls, so
    // repeated invocations depend only on what sendDraft does with the shared states.
    override fun invoke() {
        // The arguments are positional and must follow sendDraft's parameter order. Many share a
        // type, such as several MutableState<Boolean> or MutableState<Int> holders, so swapping
        // two of them still compiles but would route one state's value into the other's role.
        sendDraft(
            composerBusy,
            attachmentStore,
            prefs,
            scope,
            aiAllowedState,
            draftState,
            stagedAttachmentsState,
            attachmentsEnabledState,
            sendingState,
            stagedMemoRefsState,
            attachmentNoticeState,
            pendingCountState,
            messagesState,
            followChatState,
            unreadUpdateState,
            latestRequestState,
            noticeState,
            gate,
            api,
            recalls,
            voiceStore,
            foregroundState,
            syncRequestedState,
            syncingState,
            consumedDictationsState,
            removedDraftIdsState,
            playback,
            voiceRecoveryState,
            previewAttachmentState,
            context,
            hasOlderState,
            memoFingerprintState,
            memoRefreshState,
            failedPollsState,
        )
    }
}
