/*
 * Holds the composer and conversation actions for the memo chat screen, working on Compose state
 * holders and SharedPreferences handed in by the caller. Text and voice messages are first written
 * to a JSON outbox kept in prefs under "outbox" and shown at once as pending bubbles. A coroutine
 * then runs sync, which uploads the outbox, sends queued attachment deletions, fetches the latest
 * page and merges it with older pages and still-queued entries. A Mutex gate plus the
 * syncRequested flag keep syncs from overlapping without losing a request. Recording runs record,
 * then stopRecording, which appends the voice entry to the outbox; dictation ids also go into
 * "pending_dictations" until sync folds their transcript into the draft, and recalled ids are
 * cleared everywhere through rememberRecalls.
 */
package art.lazying.aimemo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import java.io.File
import java.net.SocketException
import java.net.UnknownHostException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Delegates to memoObjects, so the list holds whatever that function yields for the array.
 */
fun objects(array: JSONArray): List<JSONObject> = memoObjects(array)

/**
 * Both functions would compile to a static objects(JSONArray) on the JVM, so the extension needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("objectsOf")
fun JSONArray.objects(): List<JSONObject> = objects(this)

/**
 * Parses the stored array afresh on every call, so callers see the last written outbox; a missing
 * key gives an empty list, while malformed JSON makes the JSONArray constructor throw.
 */
internal fun outbox(prefs: SharedPreferences) = objects(JSONArray(prefs.getString("outbox", "[]")))

/** How an outbox entry shows in the conversation until the server has it. */
internal fun pendingMessage(entry: JSONObject): JSONObject = JSONObject(entry.toString())
    .put("pending", true)
    .put("status", "queued")
    .put("source", if (entry.has("audio")) entry.getString("mode") else "text")
    .put("text", entry.optString("text"))

/**
 * One pass of the conversation with the backend: the outbox is sent, then the latest messages are
 * read. Only one sync runs at a time; one asked for meanwhile runs right after.
 */
internal suspend fun sync(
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
    failedPolls: MutableState<Int>,
) {
    // tryLock does not wait: if a sync already holds the gate, this call only flags a rerun and
    // returns at once.
    if (!gate.tryLock()) {
        syncRequested.value = true
        return
    }
    syncing.value = true
    try {
        // The flag is cleared at the start of each pass, so a request that arrives during a pass
        // makes the loop run one more full pass.
        do {
            syncRequested.value = false
            for (entry in outbox(prefs)) {
                // Entries flagged requires_retry are left in the outbox untouched by this loop.
                if (entry.optBoolean("requires_retry")) continue
                val id = entry.getString("id")
                try {
                    // Voice entries carry an "audio" file path; the entry is completed and the
                    // local voice draft forgotten only after the upload returns.
                    if (entry.has("audio")) {
                        api.uploadVoice(entry, File(entry.getString("audio")))
                        attachmentStore.complete(entry)
                        voiceStore.forget(id, true)
                    } else {
                        sendQueuedText(api, attachmentStore, entry)
                        attachmentStore.complete(entry)
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that a cancelled coroutine is never recorded as
                    // an upload error.
                    throw error
                } catch (error: Exception) {
                    // A non-terminal error leaves this loop and aborts the whole pass through the
                    // outer catch, so later entries wait for the next sync; a terminal one marks
                    // only this entry and the loop goes on.
                    if (!isTerminalOutboxFailure(error)) throw error
                    attachmentStore.markError(id, memoErrorMessage(error, "Upload failed. Your files are saved locally."), true)
                }
            }
            // Each id is dropped from the deletion list only after its request returns, so a
            // failed request keeps it for a later pass.
            for (id in attachmentStore.deletions()) {
                api.request("/api/attachments/delete", JSONObject().put("id", id))
                attachmentStore.deleted(id)
            }
            // Captured before the request so the check after the response can tell whether the
            // user changed the permission meanwhile.
            val allowed = aiAllowed.value
            val latest = api.request("/api/messages")
            // Recalls are applied before the merge, so the recalls.filter below already excludes
            // these ids.
            latest.optJSONArray("recalled_ids")?.let { ids ->
                rememberRecalls(recalls, playback, prefs, messages, voiceRecovery, previewAttachment, context, consumedDictations, List(ids.length(), ids::getString))
            }
            val server = latest.getJSONArray("messages").objects()
            // Used both to drop older copies of server messages and to hide outbox entries the
            // server already has.
            val serverIds = server.map { it.getString("id") }.toSet()
            // Read again after the upload steps so the merge uses the outbox as it now stands in
            // prefs.
            val queued = outbox(prefs)
            // Older pages loaded before stay above the latest page.
            val firstServer = server.firstOrNull()?.optString("created_at")
            // created_at values are compared as strings, so ordering relies on their text sorting
            // in time order; if the server page is empty, firstServer is null and no older message
            // is kept.
            val older = messages.value.filter {
                !it.optBoolean("pending") && it.getString("id") !in serverIds &&
                    firstServer != null && it.optString("created_at") < firstServer
            }
            // Order is older pages, then the server page, then queued entries as pending bubbles;
            // recalled ids and ids the user removed are filtered from all three.
            val next = recalls.filter(older + server + queued.filter { it.getString("id") !in serverIds }.map(::pendingMessage))
                .filter { it.getString("id") !in removedDraftIds.value }
            // The unread flag is only ever set here, never cleared, and only when the user is not
            // following the chat.
            if (next.joinToString(transform = SyncFingerprint) != messages.value.joinToString(transform = SyncFingerprint) &&
                !followChat.value
            ) unreadUpdate.value = true
            messages.value = next
            // Once older pages are shown, has_more from the latest page says nothing about them,
            // so hasOlder is left alone.
            if (older.isEmpty()) hasOlder.value = latest.optBoolean("has_more")
            pendingCount.value = queued.size
            // A missing field reads as "", so even its disappearance counts as a change and bumps
            // the refresh counter.
            val fingerprint = latest.optString("memo_fingerprint")
            if (fingerprint != memoFingerprint.value) {
                memoFingerprint.value = fingerprint
                memoRefresh.value++
            }
            // A permission changed while this answer was on its way is newer than the answer.
            if (aiAllowed.value == allowed) aiAllowed.value = latest.optBoolean("ai_allowed", allowed)
            // When the server omits the field, the current setting is kept.
            attachmentsEnabled.value = latest.optBoolean("attachments_enabled", attachmentsEnabled.value)
            // A finished dictation lands in the draft once.
            val dictations = prefs.getStringSet("pending_dictations", emptySet()).orEmpty()
            server.filter {
                it.getString("id") in dictations && it.optString("status") == "completed" &&
                    it.getString("id") !in consumedDictations.value
            }.forEach {
                val text = it.optString("text")
                val current = draft.value
                val joined = if (current.isBlank()) text else "$current $text"
                // If the joined text would exceed MaximumDraftLength, the transcript is not
                // applied and its id stays pending, so each later sync tries again; for example,
                // draft "buy milk" plus transcript "and eggs" gives "buy milk and eggs".
                if (joined.length <= MaximumDraftLength) {
                    draft.value = joined
                    // commit writes synchronously, saving the new draft and the shortened pending
                    // set together.
                    prefs.edit().putString("draft", joined).putStringSet("pending_dictations", dictations - it.getString("id")).commit()
                    // Also recorded in memory, so the same transcript is not appended twice within
                    // this session.
                    consumedDictations.value = consumedDictations.value + it.getString("id")
                }
            }
            // Queued ids are excluded, so only voice drafts not already in the outbox are offered
            // for recovery.
            voiceRecovery.value = voiceStore.recoverable(queued.map { it.getString("id") }.toSet())
            // Reached only when a whole pass succeeds, so any error leaves the failure count
            // growing.
            failedPolls.value = 0
        } while (syncRequested.value)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any failure in the pass, including a non-terminal upload error, lands here and counts as
        // a failed poll.
        failedPolls.value++
        notice.value = if (error is UnknownHostException || error is SocketException) {
            "Connection unavailable. Your session and pending messages are retained."
        } else {
            memoErrorMessage(error, "Could not sync. Your draft and pending messages are kept on this device.")
        }
    } finally {
        // The finally block runs even on cancellation, so the gate is always released and the
        // syncing indicator cleared.
        syncing.value = false
        gate.unlock()
    }
}

internal fun sendDraft(
    composerBusy: Boolean,
    attachmentStore: AttachmentStore,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    aiAllowed: MutableState<Boolean>,
    draft: MutableState<String>,
    stagedAttachments: MutableState<List<MemoAttachment>>,
    attachmentsEnabled: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    attachmentNotice: MutableState<String?>,
    pendingCount: MutableState<Int>,
    messages: MutableState<List<JSONObject>>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    latestRequest: MutableState<Int>,
    notice: MutableState<String?>,
    gate: Mutex,
    api: MemoApi,
    recalls: RecalledMessageStore,
    voiceStore: VoiceDraftStore,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    playback: MemoPlaybackController,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    context: Context,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>,
) {
    // Silently ignored while the composer is busy; none of the state changes below happen.
    if (composerBusy) return
    val text = draft.value
    // Checked before anything is enqueued, so an over-long draft stays exactly as typed.
    if (text.length > MaximumDraftLength) {
        notice.value = "Message is too long (${text.length}/16000). Your draft is kept; shorten it before sending."
        return
    }
    if (!aiAllowed.value) {
        notice.value = "Allow AI and speech processing first."
        return
    }
    sending.value = true
    try {
        // The entry is persisted first; if enqueueText throws, the composer fields below are never
        // cleared.
        val entry = attachmentStore.enqueueText(UUID.randomUUID().toString(), text, attachmentsEnabled.value)
        // The composer is cleared only after the entry is safely queued.
        draft.value = ""
        stagedAttachments.value = emptyList()
        stagedMemoRefs.value = emptyList()
        attachmentNotice.value = null
        notice.value = null
        // Read back from prefs rather than incremented, so it matches the stored outbox.
        pendingCount.value = outbox(prefs).size
        // Appended right away as a pending bubble; the next sync replaces it with the server copy.
        messages.value = messages.value + pendingMessage(entry)
        followChat.value = true
        unreadUpdate.value = false
        latestRequest.value++
        scope.launch {
            sync(
                gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing,
                aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages,
                voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder,
                memoFingerprint, memoRefresh, failedPolls,
            )
        }
    } catch (error: Exception) {
        // The exception's message is preferred; the fallback is used only when it has none.
        notice.value = error.message ?: "Could not save your message. Your draft is unchanged."
    } finally {
        sending.value = false
    }
}

internal fun record(
    lifecycle: Lifecycle,
    context: Context,
    microphonePrefs: SharedPreferences,
    recording: MutableState<Boolean>,
    recordingStarting: MutableState<Boolean>,
    importingAttachments: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    aiAllowed: MutableState<Boolean>,
    notice: MutableState<String?>,
    recordMode: MutableState<String?>,
    playback: MemoPlaybackController,
    voiceStore: VoiceDraftStore,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recalls: RecalledMessageStore,
    prefs: SharedPreferences,
    attachmentStore: AttachmentStore,
    scope: CoroutineScope,
    pendingCount: MutableState<Int>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    latestRequest: MutableState<Int>,
    messages: MutableState<List<JSONObject>>,
    gate: Mutex,
    api: MemoApi,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    draft: MutableState<String>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>,
    requestPermission: (String, String) -> Boolean,
    pickerSession: String,
    permissionHelp: MutableState<String?>,
    mode: String,
) {
    // A call while recording acts as Stop; whether the capture is a dictation comes from the mode
    // it was started in, not from this call's mode.
    if (recording.value) {
        stopRecording(
            voiceStore, recorder, recordingFile, recording, notice, recalls, prefs, attachmentStore, scope, aiAllowed,
            stagedMemoRefs, pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground,
            syncRequested, syncing, attachmentsEnabled, consumedDictations, removedDraftIds, playback, voiceRecovery,
            previewAttachment, context, draft, hasOlder, memoFingerprint, memoRefresh, failedPolls,
            recordMode.value == "dictation",
        )
        return
    }
    // Starts are ignored while another start, an import or a send is running, or while the screen
    // is below STARTED.
    if (recordingStarting.value || importingAttachments.value || sending.value ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) return
    if (!aiAllowed.value) {
        notice.value = "Allow AI and speech processing first."
        return
    }
    // Without the permission nothing is recorded on this call; either the system prompt or the
    // help for this mode is shown instead.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Asked directly the first time; after that the help explains the choice.
        if (!microphonePrefs.getBoolean("asked", false)) {
            requestMicrophone(playback, microphonePrefs, requestPermission, pickerSession, recordMode, recordingStarting, notice, mode)
        } else {
            permissionHelp.value = mode
        }
        return
    }
    // Playback is stopped so it does not keep playing during the capture.
    playback.stop()
    recordingStarting.value = true
    // Kept outside the try so the failure path can forget the voice draft that begin created.
    var started: VoiceDraft? = null
    try {
        // Staged memo links go only with audio messages; a dictation starts with none.
        val voice = voiceStore.begin(mode, if (mode == "audio") stagedMemoRefs.value else emptyList()).also { started = it }
        val file = voiceStore.file(voice.id)
        // From API 31 (S) MediaRecorder takes a Context; older versions only have the deprecated
        // no-argument constructor.
        @Suppress("DEPRECATION")
        val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        recorder.value = media
        // MediaRecorder requires this order (source, format, encoder, file, prepare, start);
        // calling these out of order throws IllegalStateException.
        media.setAudioSource(MediaRecorder.AudioSource.MIC)
        media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        media.setOutputFile(file.absolutePath)
        media.prepare()
        media.start()
        // Recording state is published only after start succeeded, so a failed start never shows
        // as recording.
        recordingFile.value = file
        recordMode.value = mode
        recording.value = true
        notice.value = if (mode == "dictation") {
            "Dictating. Stop, then review the transcript before sending."
        } else {
            "Recording voice message. Tap Stop to send."
        }
    } catch (error: Exception) {
        // The partly set up recorder is released and cleared so a later stop finds nothing to
        // stop.
        recorder.value?.release()
        recorder.value = null
        // Cleanup errors are swallowed so the notice reports the original failure.
        started?.let { runCatching { voiceStore.forget(it.id, true) } }
        notice.value = error.message?.let { "Cannot record: $it" } ?: "Microphone unavailable. Please try again."
    } finally {
        recordingStarting.value = false
    }
}

/**
 * Ends the recording. An audio message is queued to send; a dictation is queued for its
 * transcript, which sync puts into the draft; discard drops it. In the background the capture is
 * kept on the device for review instead.
 */
internal fun stopRecording(
    voiceStore: VoiceDraftStore,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recording: MutableState<Boolean>,
    notice: MutableState<String?>,
    recalls: RecalledMessageStore,
    prefs: SharedPreferences,
    attachmentStore: AttachmentStore,
    scope: CoroutineScope,
    aiAllowed: MutableState<Boolean>,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    pendingCount: MutableState<Int>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    latestRequest: MutableState<Int>,
    messages: MutableState<List<JSONObject>>,
    gate: Mutex,
    api: MemoApi,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    playback: MemoPlaybackController,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    context: Context,
    draft: MutableState<String>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>,
    dictation: Boolean,
    discard: Boolean = false,
) {
    // Both values are taken, then the state is cleared first, so the screen leaves recording mode
    // even if stopping fails.
    val media = recorder.value
    val file = recordingFile.value
    recorder.value = null
    recordingFile.value = null
    recording.value = false
    // The file name stem serves as the voice draft id; without a file there is nothing to stop or
    // save.
    val id = file?.nameWithoutExtension ?: return
    // MediaRecorder.stop throws when no valid audio was captured, so a failed stop is treated like
    // an empty recording below.
    val stopped = runCatching { media?.stop() }.isSuccess
    runCatching { media?.release() }
    // Discard deletes the capture whatever the stop result was.
    if (discard) {
        notice.value = if (runCatching { voiceStore.forget(id, true) }.isSuccess) "Recording discarded" else "Could not discard recording"
        return
    }
    if (!stopped || !file.isFile || file.length() == 0L) {
        runCatching { voiceStore.forget(id, true) }
        notice.value = "This recording is empty. Discard it and record again."
        return
    }
    val queued = outbox(prefs)
    // In the background the capture is not queued; the recovery list is refreshed so it can be
    // reviewed later.
    if (!foreground.value) {
        voiceRecovery.value = voiceStore.recoverable(queued.map { it.getString("id") }.toSet())
        notice.value = "Recording saved on this device. Review it before sending."
        return
    }
    try {
        val entry = voiceStore.entry(id)
        // The voice entry is appended to the stored outbox in a single edit.
        val edit = prefs.edit().putString("outbox", JSONArray(queued + entry).toString())
        // The dictation id goes into the same edit, so the outbox entry and its pending-dictation
        // mark are saved together.
        if (dictation) edit.putStringSet("pending_dictations", prefs.getStringSet("pending_dictations", emptySet()).orEmpty() + id)
        // check turns a failed commit into an IllegalStateException, which the catch below
        // reports.
        check(edit.commit())
        // Only audio messages took the staged memo links, so only they clear them.
        if (!dictation) {
            attachmentStore.setMemoRefs(emptyList())
            stagedMemoRefs.value = emptyList()
        }
        notice.value = null
        // Derived from the outbox before the append plus the new entry, e.g. two queued entries
        // give 3.
        pendingCount.value = queued.size + 1
        messages.value = messages.value + pendingMessage(entry)
        followChat.value = true
        unreadUpdate.value = false
        latestRequest.value++
        scope.launch {
            sync(
                gate, prefs, api, attachmentStore, recalls, voiceStore, scope, foreground, syncRequested, syncing,
                aiAllowed, attachmentsEnabled, pendingCount, consumedDictations, removedDraftIds, playback, messages,
                voiceRecovery, previewAttachment, context, followChat, unreadUpdate, draft, notice, hasOlder,
                memoFingerprint, memoRefresh, failedPolls,
            )
        }
    } catch (error: Exception) {
        // The local audio file is not deleted on this path.
        notice.value = "Could not save recording. The local audio is kept."
    }
}

/**
 * Same as record with the mode fixed to "dictation"; a call while any recording runs stops it
 * instead.
 */
internal fun toggleDictation(
    lifecycle: Lifecycle,
    context: Context,
    microphonePrefs: SharedPreferences,
    recording: MutableState<Boolean>,
    recordingStarting: MutableState<Boolean>,
    importingAttachments: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    aiAllowed: MutableState<Boolean>,
    notice: MutableState<String?>,
    recordMode: MutableState<String?>,
    playback: MemoPlaybackController,
    voiceStore: VoiceDraftStore,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recalls: RecalledMessageStore,
    prefs: SharedPreferences,
    attachmentStore: AttachmentStore,
    scope: CoroutineScope,
    pendingCount: MutableState<Int>,
    followChat: MutableState<Boolean>,
    unreadUpdate: MutableState<Boolean>,
    latestRequest: MutableState<Int>,
    messages: MutableState<List<JSONObject>>,
    gate: Mutex,
    api: MemoApi,
    foreground: MutableState<Boolean>,
    syncRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    attachmentsEnabled: MutableState<Boolean>,
    consumedDictations: MutableState<Set<String>>,
    removedDraftIds: MutableState<Set<String>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    draft: MutableState<String>,
    hasOlder: MutableState<Boolean>,
    memoFingerprint: MutableState<String>,
    memoRefresh: MutableState<Int>,
    failedPolls: MutableState<Int>,
    requestPermission: (String, String) -> Boolean,
    pickerSession: String,
    permissionHelp: MutableState<String?>,
) = record(
    lifecycle, context, microphonePrefs, recording, recordingStarting, importingAttachments, sending, aiAllowed, notice,
    recordMode, playback, voiceStore, stagedMemoRefs, recorder, recordingFile, recalls, prefs, attachmentStore, scope,
    pendingCount, followChat, unreadUpdate, latestRequest, messages, gate, api, foreground, syncRequested, syncing,
    attachmentsEnabled, consumedDictations, removedDraftIds, voiceRecovery, previewAttachment, draft, hasOlder,
    memoFingerprint, memoRefresh, failedPolls, requestPermission, pickerSession, permissionHelp, "dictation",
)

internal fun requestMicrophone(
    playback: MemoPlaybackController,
    microphonePrefs: SharedPreferences,
    requestPermission: (String, String) -> Boolean,
    pickerSession: String,
    recordMode: MutableState<String?>,
    recordingStarting: MutableState<Boolean>,
    notice: MutableState<String?>,
    mode: String,
) {
    // Playback is stopped before the permission prompt appears.
    playback.stop()
    // Marked as asked before the prompt, so after a denial record shows the help instead of asking
    // again.
    microphonePrefs.edit().putBoolean("asked", true).apply()
    // The callback reports whether the request could be launched; on success recordingStarting
    // stays true, which makes record ignore further starts until it is reset.
    if (requestPermission(pickerSession, mode)) {
        recordMode.value = mode
        recordingStarting.value = true
    } else {
        notice.value = "Could not request microphone access. Try again."
    }
}

/** Whether the microphone may be asked for again, rather than only allowed in Android settings. */
internal fun canAskMicrophone(context: Context) =
    (generateSequence(context, RecordBaseContext).firstOrNull(RecordActivityFilter) as? Activity)
        ?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) == true

internal fun pickMemos(
    composerBusy: Boolean,
    prefs: SharedPreferences,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    syncing: MutableState<Boolean>,
    pendingRefId: MutableState<String?>,
    referenceFromAt: MutableState<Boolean>,
    pickerSaveError: MutableState<String?>,
    stagedMemoRefs: MutableState<List<MemoReference>>,
    pickerMemoRefs: MutableState<List<MemoReference>>,
    showMemoPicker: MutableState<Boolean>,
    pendingId: String? = null,
    fromAt: Boolean = false,
) {
    // Opening the picker is ignored while the composer is busy.
    if (composerBusy) return
    // The keyboard goes down before the picker opens.
    focusManager.clearFocus()
    // The keyboard controller may be null, in which case only focus is cleared.
    keyboardController?.hide()
    pendingRefId.value = pendingId
    referenceFromAt.value = fromAt
    // Editing the links of a pending message during a sync starts with a warning; otherwise any
    // previous error is cleared.
    pickerSaveError.value = if (pendingId != null && syncing.value) "Wait for sync before changing these links." else null
    // A pending message starts from its own links, the composer from the staged ones.
    pickerMemoRefs.value = pendingId?.let { id -> outbox(prefs).firstOrNull { it.getString("id") == id }?.memoRefs() }
        ?: stagedMemoRefs.value
    // Opened only after the pending id, source and starting links are set, so the picker sees them
    // at once.
    showMemoPicker.value = true
}

internal fun pickFiles(
    pickerOwner: MutableState<String?>,
    pickerSession: String,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    filePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    attachmentsEnabled: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recordingStarting: MutableState<Boolean>,
    importingAttachments: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    stagedAttachments: MutableState<List<MemoAttachment>>,
    showComposerMenu: MutableState<Boolean>,
    attachmentNotice: MutableState<String?>,
    images: Boolean,
) {
    // The menu is closed even when the pick is refused below.
    showComposerMenu.value = false
    // Picking is refused while attachments are disabled or a recording, import or send is running.
    if (!attachmentsEnabled.value || recording.value || recordingStarting.value || importingAttachments.value || sending.value) return
    // Enforced before launching, so the picker never opens once the limit is reached.
    if (stagedAttachments.value.size >= AttachmentPolicy.MAX_FILES) {
        attachmentNotice.value = "You can attach up to 4 files per message. Remove one to add another."
        return
    }
    attachmentNotice.value = null
    // The launching session is recorded, so the result is matched to this session.
    pickerOwner.value = pickerSession
    if (images) {
        // The photo picker is limited to images.
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        filePicker.launch(arrayOf("*/*"))
    }
}

internal fun quote(
    localValues: PrefsLocalValues,
    composerFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<String>,
    draftEditor: MutableState<TextFieldValue>,
    notice: MutableState<String?>,
    text: String,
    reply: Boolean,
) {
    try {
        // quotedDraft builds the new draft from the current draft, the quoted text and the reply
        // flag.
        val next = quotedDraft(draft.value, text, reply)
        // The draft is saved before any state changes, so a failed commit leaves both the draft
        // and the editor untouched, and the check message becomes the notice.
        check(localValues.commit(mapOf("draft" to next))) { "Could not save the quote. Your draft is unchanged." }
        draft.value = next
        // TextRange(next.length) places the cursor after the inserted quote.
        draftEditor.value = TextFieldValue(next, TextRange(next.length))
        notice.value = "Quote added to your draft. Review it before sending."
        // requestFocus throws when the FocusRequester is not attached, so a failure is ignored and
        // the keyboard is still asked to show.
        runCatching { composerFocus.requestFocus() }
        keyboardController?.show()
    } catch (error: Exception) {
        notice.value = error.message ?: "Could not quote this message. Your draft is unchanged."
    }
}

internal fun playMessage(
    recalls: RecalledMessageStore,
    playback: MemoPlaybackController,
    scope: CoroutineScope,
    foreground: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recordingStarting: MutableState<Boolean>,
    context: Context,
    api: MemoApi,
    notice: MutableState<String?>,
    messageId: String,
) {
    // No playback for recalled messages, in the background, or while recording or starting to
    // record.
    if (recalls.contains(messageId) || !foreground.value || recording.value || recordingStarting.value) return
    // A null request means playback declined to start for this message.
    val request = playback.begin(messageId) ?: return
    scope.launch {
        // One cache file per message id, the same path rememberRecalls deletes.
        val file = File(context.cacheDir, "playback/$messageId.m4a")
        try {
            // The audio is downloaded fully before playback begins.
            api.download("/api/voice?id=$messageId", file)
            playback.play(request, file, DeleteRecording(file), ShowPlayError(notice))
        } catch (error: CancellationException) {
            // A cancelled download leaves no partial file behind.
            file.delete()
            throw error
        } catch (error: Exception) {
            file.delete()
            // The error is shown only when playback.cancel returns true for this request.
            if (playback.cancel(request)) ShowPlayError(notice)(error)
        }
    }
}

/** Forgets recalled messages everywhere they are shown or kept. */
internal fun rememberRecalls(
    recalls: RecalledMessageStore,
    playback: MemoPlaybackController,
    prefs: SharedPreferences,
    messages: MutableState<List<JSONObject>>,
    voiceRecovery: MutableState<List<VoiceDraft>>,
    previewAttachment: MutableState<MemoAttachment?>,
    context: Context,
    consumedDictations: MutableState<Set<String>>,
    ids: List<String>,
) {
    // An empty list changes nothing, not even the recall store.
    if (ids.isEmpty()) return
    recalls.remember(ids)
    ids.forEach(playback::recall)
    // Collected before the message list is filtered, so their attachments and cache files can
    // still be found.
    val recalled = messages.value.filter { it.optString("id") in ids }
    // Closes a preview that shows an attachment of a recalled message.
    if (recalled.any { message -> message.attachments().any { it == previewAttachment.value } }) previewAttachment.value = null
    recalled.forEach { File(context.cacheDir, "playback/${it.optString("id")}.m4a").delete() }
    messages.value = recalls.filter(messages.value)
    voiceRecovery.value = voiceRecovery.value.filterNot { it.id in ids }
    // Recalled dictations are dropped from memory and from the stored pending set, so their
    // transcripts are never folded into the draft.
    consumedDictations.value = consumedDictations.value - ids.toSet()
    // apply writes asynchronously, unlike the synchronous commit used when a dictation is
    // consumed.
    prefs.edit().putStringSet("pending_dictations", prefs.getStringSet("pending_dictations", emptySet()).orEmpty() - ids.toSet()).apply()
}
