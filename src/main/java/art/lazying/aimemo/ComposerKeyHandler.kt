/*
 * Turns a hardware Enter press in the memo composer into a send of the current draft.
 * ComposerKeyHandler works as a key-event callback. Its invoke passes the event's key, modifiers,
 * soft-keyboard flag and the editor's IME composition state to hardwareEnterSends. When that says
 * the press should send, invoke forwards every piece of captured composer state to sendDraft. The
 * boolean it returns tells the caller whether the event was handled.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * editor and composerBusy are plain values fixed at construction. The MutableState fields are
 * shared references, so sendDraft reads and writes live state through them. A fresh instance is
 * needed to see newer editor text or a changed busy flag.
 */
internal class ComposerKeyHandler(
    private val editor: TextFieldValue,
    private val composerBusy: Boolean,
    private val attachmentStore: AttachmentStore,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val aiAllowed: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val stagedAttachments: MutableState<List<MemoAttachment>>,
    private val attachmentsEnabled: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val stagedMemoRefs: MutableState<List<MemoReference>>,
    private val attachmentNotice: MutableState<String?>,
    private val pendingCount: MutableState<Int>,
    private val messages: MutableState<List<JSONObject>>,
    private val followChat: MutableState<Boolean>,
    private val unreadUpdate: MutableState<Boolean>,
    private val latestRequest: MutableState<Int>,
    private val notice: MutableState<String?>,
    private val gate: Mutex,
    private val api: MemoApi,
    private val recalls: RecalledMessageStore,
    private val voiceStore: VoiceDraftStore,
    private val foreground: MutableState<Boolean>,
    private val syncRequested: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val consumedDictations: MutableState<Set<String>>,
    private val removedDraftIds: MutableState<Set<String>>,
    private val playback: MemoPlaybackController,
    private val voiceRecovery: MutableState<List<VoiceDraft>>,
    private val previewAttachment: MutableState<MemoAttachment?>,
    private val context: Context,
    private val hasOlder: MutableState<Boolean>,
    private val memoFingerprint: MutableState<String>,
    private val memoRefresh: MutableState<Int>,
    private val failedPolls: MutableState<Int>,
) : Function1<KeyEvent, Boolean> {
    // Every event arrives here, including key-up and auto-repeat events, and each one gets the
    // same send decision.
    override fun invoke(event: KeyEvent): Boolean {
        // The arguments, in order, are: the key is Enter or NumPadEnter; Shift is held; any of
        // Ctrl, Alt or Meta is held; the native FLAG_SOFT_KEYBOARD bit is set (a bitmask test);
        // the editor has an active composition range. The rule itself lives in hardwareEnterSends.
        val shouldSendFromKeyboard = hardwareEnterSends(
            event.key == Key.Enter || event.key == Key.NumPadEnter,
            event.isShiftPressed,
            event.isCtrlPressed || event.isAltPressed || event.isMetaPressed,
            (event.nativeKeyEvent.flags and android.view.KeyEvent.FLAG_SOFT_KEYBOARD) != 0,
            editor.composition != null,
        )
        // Only the first KeyDown sends. For example, holding Enter gives a down event with
        // repeatCount 0, which sends. Later downs with repeatCount 1, 2 and so on, and the final
        // up, still return true below but send nothing. So one press sends once, and the whole
        // press is reported as handled.
        if (shouldSendFromKeyboard && event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
            // composerBusy is passed through rather than checked here. Any busy or empty-draft
            // handling happens inside sendDraft.
            sendDraft(
                composerBusy = composerBusy,
                attachmentStore = attachmentStore,
                prefs = prefs,
                scope = scope,
                aiAllowed = aiAllowed,
                draft = draft,
                stagedAttachments = stagedAttachments,
                attachmentsEnabled = attachmentsEnabled,
                sending = sending,
                stagedMemoRefs = stagedMemoRefs,
                attachmentNotice = attachmentNotice,
                pendingCount = pendingCount,
                messages = messages,
                followChat = followChat,
                unreadUpdate = unreadUpdate,
                latestRequest = latestRequest,
                notice = notice,
                gate = gate,
                api = api,
                recalls = recalls,
                voiceStore = voiceStore,
                foreground = foreground,
                syncRequested = syncRequested,
                syncing = syncing,
                consumedDictations = consumedDictations,
                removedDraftIds = removedDraftIds,
                playback = playback,
                voiceRecovery = voiceRecovery,
                previewAttachment = previewAttachment,
                context = context,
                hasOlder = hasOlder,
                memoFingerprint = memoFingerprint,
                memoRefresh = memoRefresh,
                failedPolls = failedPolls,
            )
        }
        // This reports the key decision, not whether a send ran. Key-up and repeat events of a
        // send key also return true.
        return shouldSendFromKeyboard
    }
}
