package art.lazying.aimemo

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat: the conversation with the backend AI, and the composer with its attachments, memo
 * links, voice messages and dictation. Its outbox and drafts live in the account's prefs.
 */
@Composable
internal fun MemoWorkspaceContent(
    token: String,
    prefs: SharedPreferences,
    localValues: PrefsLocalValues,
    attachmentStore: AttachmentStore,
    voiceStore: VoiceDraftStore,
    memoRefresh: MutableState<Int>,
    pickerOwner: MutableState<String?>,
    permissionGate: VoicePermissionGate,
    onOpenPlans: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val composerFocus = remember { FocusRequester() }
    val chatScroll = rememberScrollState()
    val api = remember(token) { MemoApi(context, token) }
    val recalls = remember(localValues) { RecalledMessageStore(localValues) }
    val playback = remember { MemoPlaybackController(true, AndroidPlaybackFactory) }
    val gate = remember { Mutex() }
    val pickerSession = rememberSaveable { UUID.randomUUID().toString() }
    val microphonePrefs = remember { context.getSharedPreferences("microphone_permission", Context.MODE_PRIVATE) }

    fun <T> state(value: T) = mutableStateOf(value)
    val messages = remember { state(recalls.filter(outbox(prefs).map(::pendingMessage))) }
    val draft = remember { state(prefs.getString("draft", "").orEmpty()) }
    val draftEditor = remember { state(TextFieldValue(draft.value, TextRange(draft.value.length))) }
    val notice = remember { state<String?>(null) }
    val attachmentNotice = remember { state<String?>(null) }
    val stagedAttachments = remember { state(attachmentStore.staged()) }
    val stagedMemoRefs = remember { state(attachmentStore.memoRefs()) }
    val pendingCount = remember { state(messages.value.size) }
    val latestRequest = remember { state(0) }
    val failedPolls = remember { state(0) }
    val sending = remember { state(false) }
    val syncing = remember { state(false) }
    val syncRequested = remember { state(false) }
    val foreground = remember { state(false) }
    val followChat = remember { state(true) }
    val unreadUpdate = remember { state(false) }
    val hasOlder = remember { state(false) }
    val attachmentsEnabled = remember { state(true) }
    val recording = remember { state(false) }
    val recordingStarting = remember { state(false) }
    val importingAttachments = remember { state(false) }
    val showComposerMenu = remember { state(false) }
    val showMemoPicker = remember { state(false) }
    val referenceFromAt = remember { state(false) }
    val showConsent = remember { state(!prefs.getBoolean("ai_allowed", false)) }
    val recallBusy = remember { state(false) }
    val aiAllowed = remember { state(prefs.getBoolean("ai_allowed", false)) }
    val memoFingerprint = remember { state("") }
    val consumedDictations = remember { state(emptySet<String>()) }
    val removedDraftIds = remember { state(emptySet<String>()) }
    val deletingDraftIds = remember { state(emptySet<String>()) }
    val voiceRecovery = remember { state(emptyList<VoiceDraft>()) }
    val previewAttachment = remember { state<MemoAttachment?>(null) }
    val recordMode = remember { state<String?>(null) }
    val permissionHelp = remember { state<String?>(null) }
    val grantedRecordingMode = remember { state<String?>(null) }
    val recorder = remember { state<MediaRecorder?>(null) }
    val recordingFile = remember { state<File?>(null) }
    val pendingRefId = remember { state<String?>(null) }
    val pickerSaveError = remember { state<String?>(null) }
    val pickerMemoRefs = remember { state(emptyList<MemoReference>()) }
    val recalling = remember { state<JSONObject?>(null) }
    val removingPending = remember { state<JSONObject?>(null) }
    val deletingDraft = remember { state<JSONObject?>(null) }
    val reporting = remember { state<JSONObject?>(null) }
    val recallError = remember { state("") }
    val reportReason = remember { state("") }
    val composerBusy = sending.value || recording.value || recordingStarting.value || importingAttachments.value

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val result = permissionGate.finish(granted) ?: return@rememberLauncherForActivityResult
        if (result.session != pickerSession) return@rememberLauncherForActivityResult
        recordingStarting.value = false
        if (granted) {
            grantedRecordingMode.value = result.mode
        } else {
            permissionHelp.value = result.mode
            notice.value = "Microphone access was not granted. You can keep typing or tap Record to try again."
        }
    }
    val requestPermission: (String, String) -> Boolean = { session, mode ->
        permissionGate.begin(session, mode) && runCatching { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }.isSuccess
    }
    val importPicked: (List<Uri>) -> Unit = { uris ->
        if (pickerOwner.value == pickerSession && uris.isNotEmpty()) {
            pickerOwner.value = null
            importingAttachments.value = true
            scope.launch {
                for (uri in uris) {
                    try {
                        stagePickedAttachment(context, uri, attachmentStore)
                    } catch (error: Exception) {
                        attachmentNotice.value = error.message ?: "Could not read the selected file. Select it again."
                    }
                }
                stagedAttachments.value = attachmentStore.staged()
                importingAttachments.value = false
            }
        }
    }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(AttachmentPolicy.MAX_FILES), importPicked)
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), importPicked)

    val syncAction = MemoWorkspaceSyncAction(
        gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing, aiAllowed,
        attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages, voiceRecovery,
        previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh,
        failedPolls,
    )
    val startRecording = StartRecordingAction(
        lifecycle, context, microphonePrefs, recording, recordingStarting, importingAttachments, sending, aiAllowed,
        notice, recordMode, playback, voiceStore, stagedMemoRefs, recorder, recordingFile, recalls, prefs,
        attachmentStore, scope, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground,
        syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery,
        previewAttachment, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls, requestPermission,
        pickerSession, permissionHelp,
    )
    val sendAction = SendDraftAction(
        composerBusy, attachmentStore, prefs, scope, aiAllowed, draft, stagedAttachments, attachmentsEnabled, sending,
        stagedMemoRefs, attachmentNotice, pendingCount, messages, followChat, unreadUpdate, latestRequest, notice, gate,
        api, recalls, voiceStore, foreground, syncRequested, syncing, consumedDictations, removedDraftIds, playback,
        voiceRecovery, previewAttachment, context, hasOlder, memoFingerprint, memoRefresh, failedPolls,
    )

    DisposableEffect(api) {
        MemoWorkspaceDispose(
            playback, permissionGate, pickerSession, api, pickerOwner, foreground, grantedRecordingMode, recording,
            voiceStore, recorder, recordingFile, notice, recalls, prefs, attachmentStore, scope, aiAllowed,
            stagedMemoRefs, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, syncRequested,
            syncing, attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery, previewAttachment,
            context, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
        )
    }
    LaunchedEffect(api, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            playback.setForeground(true)
            try {
                pollMemoWorkspace(
                    this, gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, failedPolls,
                    syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations,
                    removedDraftIds, playback, messages, voiceRecovery, previewAttachment, context, followChat,
                    unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh,
                )
            } finally {
                foreground.value = false
                playback.setForeground(false)
            }
        }
    }
    // Sync and recording write draft, so the editor follows it.
    LaunchedEffect(draft.value) {
        if (draftEditor.value.text != draft.value) draftEditor.value = TextFieldValue(draft.value, TextRange(draft.value.length))
    }
    LaunchedEffect(grantedRecordingMode.value) {
        val mode = grantedRecordingMode.value ?: return@LaunchedEffect
        grantedRecordingMode.value = null
        record(
            lifecycle, context, microphonePrefs, recording, recordingStarting, importingAttachments, sending, aiAllowed,
            notice, recordMode, playback, voiceStore, stagedMemoRefs, recorder, recordingFile, recalls, prefs,
            attachmentStore, scope, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api,
            foreground, syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery,
            previewAttachment, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls, requestPermission,
            pickerSession, permissionHelp, mode,
        )
    }
    // Following the chat keeps it at the latest message; reading earlier ones stops that.
    LaunchedEffect(chatScroll) {
        val previous = Ref.ObjectRef<Pair<Int, Int>>().apply { element = chatScroll.value to chatScroll.maxValue }
        snapshotFlow(ChatScrollPosition(chatScroll)).collect(ChatFollowCollector(chatScroll, previous, 48, followChat, unreadUpdate))
    }
    LaunchedEffect(latestRequest.value, messages.value.size) {
        if (!followChat.value && latestRequest.value == 0) return@LaunchedEffect
        withFrameNanos(IgnoreLong)
        if (followChat.value) chatScroll.scrollTo(chatScroll.maxValue)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(uiText("Chat"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Text(
                if (syncing.value) uiText("Refreshing...") else if (pendingCount.value > 0) uiQuantity(R.plurals.pending_uploads, pendingCount.value) else uiText("Synced"),
                style = MaterialTheme.typography.labelSmall,
                color = AppMuted,
            )
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, uiText("Account and settings")) }
        }
        notice.value?.takeIf(String::isNotBlank)?.let { text ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(uiNotice(text), Modifier.weight(1f).semantics(properties = PoliteLiveRegion), style = MaterialTheme.typography.bodySmall)
                if (isAccountQuotaError(text)) TextButton(onClick = onOpenPlans) { ViewPlansLabel() }
                IconButton(onClick = { notice.value = null }) { Icon(Icons.Filled.Close, uiText("Dismiss")) }
            }
        }
        if (voiceRecovery.value.isNotEmpty()) {
            Text(uiQuantity(R.plurals.saved_recordings, voiceRecovery.value.size), style = MaterialTheme.typography.labelMedium)
            Text(uiText("Interrupted recordings stay on this device until you send or discard them."), style = MaterialTheme.typography.bodySmall)
            voiceRecovery.value.forEach { voice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(uiText(if (voice.mode == "dictation") "Dictation recording" else "Audio message"), Modifier.weight(1f))
                    TextButton(onClick = {
                        val queued = outbox(prefs) + voiceStore.entry(voice.id)
                        val edit = prefs.edit().putString("outbox", JSONArray(queued).toString())
                        if (voice.mode == "dictation") {
                            edit.putStringSet("pending_dictations", prefs.getStringSet("pending_dictations", emptySet()).orEmpty() + voice.id)
                        }
                        edit.commit()
                        scope.launch(block = syncAction)
                    }) { Text(uiText(if (voice.mode == "dictation") "Transcribe" else "Send audio")) }
                    TextButton(onClick = {
                        voiceStore.forget(voice.id, true)
                        voiceRecovery.value = voiceRecovery.value - voice
                        notice.value = "Recording discarded"
                    }) { Text(uiText("Discard recording")) }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(chatScroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (showConsent.value) {
                    AIConsentCard(token, prefs, AiAllowedChangeAction(aiAllowed))
                    TextButton(onClick = DismissConsentAction(showConsent)) { Text(uiText("Not now")) }
                } else {
                    TextButton(onClick = { showConsent.value = true }) {
                        Text(uiText("Manage AI permission: %1\$s", uiText(if (aiAllowed.value) "Allowed" else "Off")))
                    }
                }
                if (hasOlder.value) {
                    TextButton(onClick = {
                        scope.launch {
                            loadHistory(api, recalls, followChat, messages, playback, prefs, voiceRecovery, previewAttachment, context, consumedDictations, hasOlder, notice)
                        }
                    }) { Text(uiText("Earlier messages")) }
                }
                if (messages.value.isEmpty()) {
                    Column(Modifier.layout(ImeInsetMeasurePolicy(WindowInsets.ime))) {
                        Text(uiText("A little less to remember."), style = MaterialTheme.typography.titleMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("Plan my day" to "What should I focus on today?", "Organize notes" to "Help me organize my notes.").forEach { (label, prompt) ->
                                AssistChip(onClick = { draft.value = uiText(prompt); prefs.edit().putString("draft", draft.value).apply() }, label = { Text(uiText(label)) })
                            }
                        }
                    }
                }
                messages.value.forEach { msg ->
                    val more = remember(msg.optString("id")) { mutableStateOf(false) }
                    val replyMore = remember(msg.optString("id")) { mutableStateOf(false) }
                    val pending = msg.optBoolean("pending")
                    Surface(color = AppAccentSoft, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(uiText("You"), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                                Box {
                                    IconButton(onClick = { more.value = true }) { Icon(Icons.Filled.MoreVert, uiText("More message options")) }
                                    DropdownMenu(more.value, onDismissRequest = { more.value = false }) {
                                        DropdownMenuItem({ Text(uiText("Copy message")) }, { more.value = false; CopyTextAction(clipboard, msg, notice)() })
                                        DropdownMenuItem({ Text(uiText("Quote message in draft")) }, {
                                            more.value = false
                                            QuoteTextAction(msg, localValues, composerFocus, keyboardController, draft, draftEditor, notice)()
                                        })
                                        if (!pending && msg.optString("status") != "recalled") {
                                            DropdownMenuItem({ Text(uiText("Recall message")) }, { more.value = false; RecallAction(msg, recallError, recalling)() })
                                        }
                                    }
                                }
                            }
                            MessageTextContent(msg)()
                            msg.attachments().forEach { item ->
                                TextButton(onClick = { PreviewAttachmentAction(previewAttachment)(item) }, enabled = !pending) {
                                    Text(uiText("Preview or save %1\$s", item.name) + " (" + AttachmentPolicy.sizeLabel(item.size) + ")")
                                }
                            }
                            val refs = msg.memoRefs()
                            if (refs.isNotEmpty()) MemoReferenceChips(refs)
                            if (msg.optString("source") == "audio" && !pending) {
                                TextButton(onClick = PlayMessageAction(msg, recalls, playback, scope, foreground, recording, recordingStarting, context, api, notice)) {
                                    Text(uiText("Play"))
                                }
                            }
                        }
                    }
                    if (pending) {
                        Text(msg.optString("local_error").ifBlank { uiText("Waiting to send...") }.let(::uiNotice), style = MaterialTheme.typography.bodySmall)
                        Row {
                            if (msg.optBoolean("requires_retry")) {
                                TextButton(onClick = RetryAttachmentAction(
                                    attachmentStore, msg, scope, gate, prefs, api, recalls, voiceStore, foreground, syncRequested,
                                    syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds,
                                    playback, messages, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft,
                                    notice, hasOlder, memoFingerprint, memoRefresh, failedPolls, attachmentNotice,
                                )) { if (msg.has("audio")) RetryVoiceUploadLabel() else RetryUploadLabel() }
                            }
                            if (msg.memoRefs().isNotEmpty()) {
                                TextButton(onClick = PickMemosAction(
                                    msg, composerBusy, prefs, focusManager, keyboardController, syncing, pendingRefId,
                                    referenceFromAt, pickerSaveError, stagedMemoRefs, pickerMemoRefs, showMemoPicker,
                                )) { ReviewLinksLabel() }
                            }
                            TextButton(onClick = OpenRemovePendingAction(prefs, msg, removingPending)) { RemoveLabel() }
                        }
                    } else if (msg.optString("source") == "dictation") {
                        Text(uiCode(msg.optString("status")), style = MaterialTheme.typography.labelSmall)
                        Row {
                            if (msg.optString("status") == "completed") {
                                TextButton(onClick = {
                                    val next = listOf(draft.value, msg.optString("text")).filter(String::isNotBlank).joinToString(" ")
                                    if (next.length <= MaximumDraftLength) {
                                        draft.value = next
                                        prefs.edit().putString("draft", next).apply()
                                    } else {
                                        notice.value = "Your draft is full. Add the voice draft after shortening it."
                                    }
                                }) { AddToDraftLabel() }
                            }
                            if (msg.optString("status") in listOf("failed", "error")) {
                                TextButton(onClick = { scope.launch { retryConfirm(api, msg, gate, prefs, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh, failedPolls) } }) {
                                    RetryVoiceTypingLabel()
                                }
                            }
                            TextButton(
                                onClick = { deletingDraft.value = msg },
                                enabled = msg.optString("id") !in deletingDraftIds.value,
                            ) { Text(uiText("Delete voice draft")) }
                        }
                    } else if (msg.optString("reply").isNotBlank()) {
                        Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(uiText("AiMemo"), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                                    Box {
                                        IconButton(onClick = { replyMore.value = true }) { Icon(Icons.Filled.MoreVert, uiText("More response options")) }
                                        DropdownMenu(replyMore.value, onDismissRequest = { replyMore.value = false }) {
                                            DropdownMenuItem({ Text(uiText("Copy response")) }, { replyMore.value = false; CopyReplyAction(clipboard, msg, notice)() })
                                            DropdownMenuItem({ Text(uiText("Quote AI response in draft")) }, {
                                                replyMore.value = false
                                                QuoteReplyAction(msg, localValues, composerFocus, keyboardController, draft, draftEditor, notice)()
                                            })
                                            ReportDropdownItem(msg, replyMore, reporting, reportReason)(this)
                                        }
                                    }
                                }
                                ReplyTextContent(msg)()
                            }
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(uiCode(msg.optString("status")), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                            if (msg.optString("status") in listOf("failed", "error")) {
                                TextButton(onClick = { scope.launch { retryConfirm(api, msg, gate, prefs, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder, memoFingerprint, memoRefresh, failedPolls) } }) {
                                    RetryLabel()
                                }
                            }
                        }
                    }
                }
            }
            if (!followChat.value) {
                TextButton(
                    onClick = {
                        followChat.value = true
                        unreadUpdate.value = false
                        latestRequest.value++
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) { Text(uiText(if (unreadUpdate.value) "New messages. Go to latest message" else "Go to latest message")) }
            }
        }
        stagedAttachments.value.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.name} (${AttachmentPolicy.sizeLabel(item.size)})", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = { StagedAttachmentRemover(attachmentStore, stagedAttachments, attachmentNotice)(item.id) }, enabled = !composerBusy) {
                    Icon(Icons.Filled.Close, uiText("Remove %1\$s", item.name))
                }
            }
        }
        if (stagedAttachments.value.isNotEmpty()) Text(uiText(AttachmentPolicy.DISCLOSURE), style = MaterialTheme.typography.labelSmall)
        MemoReferenceChips(stagedMemoRefs.value, !composerBusy, StagedMemoRefRemover(attachmentStore, stagedMemoRefs, attachmentNotice))
        attachmentNotice.value?.takeIf(String::isNotBlank)?.let { Text(uiNotice(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = ClearFocusAndHideKeyboard(focusManager, keyboardController, showComposerMenu), enabled = !composerBusy) {
                    Icon(Icons.Filled.Add, uiText("Attach memo or agenda"))
                }
                DropdownMenu(showComposerMenu.value, onDismissRequest = HideComposerMenu(showComposerMenu)) {
                    ComposerMenuContent(
                        aiAllowed.value && !composerBusy, attachmentsEnabled.value && !composerBusy && stagedAttachments.value.size < AttachmentPolicy.MAX_FILES,
                        showComposerMenu, composerBusy, prefs, focusManager, keyboardController, syncing, pendingRefId,
                        referenceFromAt, pickerSaveError, stagedMemoRefs, pickerMemoRefs, showMemoPicker, lifecycle, context,
                        microphonePrefs, recording, recordingStarting, importingAttachments, sending, aiAllowed, notice,
                        recordMode, playback, voiceStore, recorder, recordingFile, recalls, attachmentStore, scope,
                        pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground, syncRequested,
                        attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery, previewAttachment, draft,
                        hasOlder, memoFingerprint, memoRefresh, failedPolls, requestPermission, pickerSession, permissionHelp,
                        pickerOwner, imagePicker, filePicker, stagedAttachments, attachmentNotice,
                    )
                }
            }
            OutlinedTextField(
                value = draftEditor.value,
                onValueChange = DraftEditorChangeHandler(
                    prefs, draftEditor, draft, composerBusy, focusManager, keyboardController, syncing, pendingRefId,
                    referenceFromAt, pickerSaveError, stagedMemoRefs, pickerMemoRefs, showMemoPicker,
                ),
                modifier = Modifier.weight(1f).focusRequester(composerFocus).onPreviewKeyEvent(
                    ComposerKeyHandler(
                        draftEditor.value, composerBusy, attachmentStore, prefs, scope, aiAllowed, draft, stagedAttachments,
                        attachmentsEnabled, sending, stagedMemoRefs, attachmentNotice, pendingCount, messages, followChat,
                        unreadUpdate, latestRequest, notice, gate, api, recalls, voiceStore, foreground, syncRequested, syncing,
                        consumedDictations, removedDraftIds, playback, voiceRecovery, previewAttachment, context, hasOlder,
                        memoFingerprint, memoRefresh, failedPolls,
                    ),
                ),
                label = { Text(uiText(if (recording.value && recordMode.value == "dictation") "Voice typing - finish to edit" else "Message")) },
                enabled = !recording.value,
                maxLines = 5,
            )
            if (recording.value) {
                val stop = if (recordMode.value == "dictation") {
                    StopRecordingWithDictation(
                        voiceStore, recorder, recordingFile, recording, notice, recalls, prefs, attachmentStore, scope, aiAllowed,
                        stagedMemoRefs, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground,
                        syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, playback, voiceRecovery,
                        previewAttachment, context, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
                    )
                } else {
                    StopRecordingSend(
                        voiceStore, recorder, recordingFile, recording, notice, recalls, prefs, attachmentStore, scope, aiAllowed,
                        stagedMemoRefs, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground,
                        syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, playback, voiceRecovery,
                        previewAttachment, context, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
                    )
                }
                IconButton(onClick = stop) { StopIconContent(recordMode)() }
            } else {
                IconButton(onClick = startRecording, enabled = !composerBusy) { Icon(Icons.Filled.Mic, uiText("Record audio message for your assistant")) }
                IconButton(onClick = sendAction, enabled = !composerBusy) { Icon(Icons.AutoMirrored.Filled.Send, uiText("Send message")) }
            }
        }
    }

    recalling.value?.let { message ->
        AlertDialog(
            onDismissRequest = if (recallBusy.value) MemoWorkspaceNoOp1 else MemoWorkspaceDismissRecall(recalling),
            title = { Text(uiText("Recall this message?")) },
            text = {
                Column {
                    Text(uiText("This removes the message and its response from your conversation and future AI context, and stops pending changes. Memo changes already saved are not undone."))
                    if (recallError.value.isNotBlank()) Text(uiNotice(recallError.value), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = MemoWorkspaceLaunchAction(
                        scope, gate, message, playback, api, prefs, attachmentStore, voiceStore, recallError, recallBusy,
                        recalls, messages, voiceRecovery, previewAttachment, context, consumedDictations, recalling, notice,
                        foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, pendingCount, removedDraftIds,
                        followChat, unreadUpdate, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
                    ),
                    enabled = !recallBusy.value,
                ) { RecallMessageLabel() }
            },
            dismissButton = { TextButton(onClick = MemoWorkspaceDismissRecall(recalling)) { Text(uiText("Keep message")) } },
        )
    }
    removingPending.value?.let { entry ->
        AlertDialog(
            onDismissRequest = RemovingPendingClear(removingPending),
            title = { Text(uiText("Remove pending message?")) },
            text = { Text(uiText("Removes this local outbox message and its files. This cannot undo a message already received by the server; attached files on sent messages are kept.")) },
            confirmButton = {
                TextButton(onClick = RemovePendingAction(
                    gate, attachmentStore, entry, voiceStore, prefs, scope, messages, pendingCount, removingPending, api,
                    recalls, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled, consumedDictations,
                    removedDraftIds, playback, voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft,
                    notice, hasOlder, memoFingerprint, memoRefresh, failedPolls, attachmentNotice,
                )) { RemoveLabel() }
            },
            dismissButton = { TextButton(onClick = RemovingPendingClear(removingPending)) { KeepLabel() } },
        )
    }
    deletingDraft.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearDeletingDraftAction(deletingDraft),
            title = { Text(uiText("Delete this voice draft?")) },
            text = { Text(uiText("Deletes the saved transcript and recording from AiMemo. Text already copied into your message will stay.")) },
            confirmButton = {
                TextButton(onClick = DeleteDraftAction(
                    message, scope, deletingDraft, deletingDraftIds, api, prefs, removedDraftIds, messages, notice, gate,
                    attachmentStore, recalls, voiceStore, foreground, syncRequested, syncing, aiAllowed, attachmentsEnabled,
                    pendingCount, consumedDictations, playback, voiceRecovery, previewAttachment, context, followChat,
                    unreadUpdate, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
                )) { Text(uiText("Delete voice draft")) }
            },
            dismissButton = { TextButton(onClick = ClearDeletingDraftAction(deletingDraft)) { Text(uiText("Cancel")) } },
        )
    }
    reporting.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearReportingAction(reporting),
            title = { Text(uiText("Report AI response")) },
            text = {
                Column {
                    Text(uiText("Describe unsafe, harmful or inaccurate output. The response and your explanation will be available to support."))
                    OutlinedTextField(reportReason.value, ReportReasonChangeAction(reportReason), label = { Text(uiText("What is wrong?")) })
                }
            },
            confirmButton = {
                TextButton(onClick = ReportLaunchAction(scope, api, message, reportReason, reporting, notice), enabled = reportReason.value.isNotBlank()) {
                    Text(uiText("Send report"))
                }
            },
            dismissButton = { TextButton(onClick = ClearReportingAction(reporting)) { Text(uiText("Cancel")) } },
        )
    }
    permissionHelp.value?.let { mode ->
        val canAsk = canAskMicrophone(context)
        AlertDialog(
            onDismissRequest = ClearPermissionHelp(permissionHelp),
            title = { Text(uiText("Microphone access")) },
            text = { Text(uiText("Microphone access is needed only to record your voice. You can keep typing without it. %1\$s", uiText("You can change this permission in Android app settings."))) },
            confirmButton = {
                TextButton(onClick = RecordPermissionAction(
                    canAsk, mode, permissionHelp, playback, microphonePrefs, requestPermission, pickerSession, recordMode,
                    recordingStarting, notice, context,
                )) { MicrophoneButtonLabel(canAsk) }
            },
            dismissButton = { TextButton(onClick = ClearPermissionHelp(permissionHelp)) { Text(uiText("Not now")) } },
        )
    }
    if (showMemoPicker.value) {
        MemoReferencePicker(
            api,
            pickerMemoRefs.value,
            pickerSaveError.value.orEmpty(),
            onDismiss = { showMemoPicker.value = false },
        ) { refs ->
            try {
                val pendingId = pendingRefId.value
                if (pendingId != null) {
                    check(!syncing.value) { "Wait for sync before changing these links." }
                    attachmentStore.revisePendingRefs(pendingId, refs)
                    messages.value = messages.value.map { if (it.optString("id") == pendingId) pendingLinks(it, refs) else it }
                } else {
                    // A picker opened by typing "@" takes the "@" out of the draft.
                    val text = if (referenceFromAt.value) draft.value.removeSuffix("@") else null
                    attachmentStore.setMemoRefs(refs, text)
                    text?.let { draft.value = it }
                    stagedMemoRefs.value = attachmentStore.memoRefs()
                }
                showMemoPicker.value = false
            } catch (error: Exception) {
                pickerSaveError.value = error.message?.takeIf { it.startsWith("Wait") }
                    ?: "Could not save these links. The message may already be sent, or device storage is unavailable. Close and try again."
            }
        }
    }
    previewAttachment.value?.let { item ->
        AttachmentViewer(api, item) { previewAttachment.value = null }
    }
}

/** A pending message after its links were reviewed: it waits for Retry upload. */
private fun pendingLinks(message: JSONObject, refs: List<MemoReference>) = JSONObject(message.toString())
    .put("memo_refs", refs.memoRefsJson(true))
    .put("requires_retry", true)
    .put("local_error", "Memo links reviewed. Tap Retry upload to send.")
