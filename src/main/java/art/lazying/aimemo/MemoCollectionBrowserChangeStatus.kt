/*
 * Sends one memo status change, then reconciles both the visible page and the per-scope pages
 * cached in SharedPreferences. The guards and the claim on the gate run synchronously: a new
 * generation from gate.action() becomes the pending ticket, which blocks other actions until the
 * finally block clears it. The network call and every state write after it run in the coroutine,
 * and they run only while the gate still owns that generation. Success merges the saved memo into
 * each page, records undo and a notice, and bumps reload; failure marks coverage UNKNOWN,
 * invalidates the gate and bumps reload so the list is fetched again. The private accessors at the
 * end only read or assign a holder's value.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns at once. memoCache holds one JSON array per scope under memos_ plus the scope's wire
 * name, and the memos in it count when judging whether a copy is stale.
 */
@Suppress("LongMethod", "LongParameterList")
internal fun changeStatus(
    lifecycle: Lifecycle,
    gate: MemoRequestGate,
    scope: CoroutineScope,
    pendingState: MutableState<MemoRequestTicket?>,
    memos: MutableState<List<JSONObject>>,
    memoCache: SharedPreferences,
    undoState: MutableState<MemoUndo?>,
    actionNoticeState: MutableState<String>,
    actionFailedState: MutableState<Boolean>,
    coverage: MutableState<MemoPageCoverage>,
    reload: MutableState<Int>,
    client: MemoApi,
    agendaActions: AgendaActions?,
    queryState: MutableState<MemoQuery>,
    memo: JSONObject,
    nextStatus: String
) {
    // Ignores the request while another one is pending, before the screen is at least STARTED, or
    // when the status would not change.
    if (readTicket(pendingState) != null ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
        memo.optString("status", "open") == nextStatus
    ) return
    // Never mutate a generation we have not seen.
    if (hasNewerMemo(memo, readMemos(memos) + readMemoCache(memoCache).values.flatten())) {
        // A newer copy is already on screen or in the cache, so changedElsewhere reports it
        // instead of sending a stale revision.
        changedElsewhere(gate, undoState, actionNoticeState, actionFailedState, coverage, reload)
        return
    }
    // getString and getInt throw if the memo has no id or revision. The memo is then reported as
    // stale and a reload is requested instead of sending anything.
    val requested = runCatching {
        MemoStatusChange(memo.getString("id"), nextStatus, memo.getInt("revision"))
    }.onFailure {
        // Nothing is sent; the reload bump restarts loading so a fresh copy can be fetched.
        writeNotice(actionNoticeState, "Refresh this memo before changing its status.")
        setActionFailed(actionFailedState, true)
        writeReload(reload, readReload(reload) + 1)
    }.getOrNull() ?: return
    // gate.action() yields the generation this request later checks with gate.owns before writing
    // anything.
    val ownedGeneration = gate.action()
    // Stores the ticket so that other actions are refused until this one settles.
    writeTicket(pendingState, ownedGeneration)
    // Clearing the notice and undo first means an older Undo cannot be pressed while this request
    // changes the memo.
    writeNotice(actionNoticeState, "")
    writeUndo(undoState, null)
    scope.launch {
        try {
            val saved = client.changeMemoStatus(requested)
            // Checks for cancellation after the suspension, so a cancelled scope writes no state.
            coroutineContext.ensureActive()
            // A later action or invalidation owns the gate now, so this response is dropped.
            if (!gate.owns(ownedGeneration)) return@launch
            // Merge loaded pages and every prefetched scope snapshot before adopting the response.
            val prefetch = readMemoCache(memoCache)
            // known joins the loaded page with every cached scope, so a newer copy anywhere blocks
            // adoption.
            val known = readMemos(memos) + prefetch.values.flatten()
            // Something newer than the saved copy is already known. The known copies are kept and
            // the response is not adopted.
            if (hasNewerMemo(saved, known)) {
                // The page is rebuilt from the known copies only, with no response added.
                writeMemos(memos, mergeMemoPage(readMemos(memos), emptyList(), readQuery(queryState).scope, known))
                changedElsewhere(gate, undoState, actionNoticeState, actionFailedState, coverage, reload)
                return@launch
            }
            // Coverage returns to UNKNOWN, which disables Load more until a load sets PARTIAL
            // again.
            writeCoverage(coverage, MemoPageCoverage.UNKNOWN)
            gate.invalidate()
            // The saved memo is merged into the visible page for the query's current scope, with
            // known used to compare copies.
            writeMemos(memos, mergeMemoPage(readMemos(memos), listOf(saved), readQuery(queryState).scope, known))
            agendaActions?.reconcile(saved)
            // One editor collects every scope's rewrite, so they are applied together.
            val editor = memoCache.edit()
            // getValue needs readMemoCache to hold an entry for every scope. A missing key throws
            // and lands in the failure branch.
            MemoScope.values().forEach { storedScope ->
                val scopeKey = "memos_${storedScope.wire}"
                // Each scope's cached page gets the saved memo merged in, the same way as the
                // visible page.
                val merged = mergeMemoPage(prefetch.getValue(scopeKey), listOf(saved), storedScope, known)
                editor.putString(scopeKey, JSONArray(merged).toString())
            }
            // The unscoped "memos" entry is removed in the same edit as the scoped writes.
            editor.remove("memos").apply()
            // The same "open" default as the check above, so undo restores the status that was
            // compared.
            val previousStatus = memo.optString("status", "open")
            // Undo pairs the returned copy with the old status.
            writeUndo(undoState, MemoUndo(saved, previousStatus))
            writeNotice(
                actionNoticeState,
                when (nextStatus) {
                    "done" -> "Memo completed."
                    "archived" -> "Memo archived."
                    else -> "Memo restored to open."
                }
            )
            setActionFailed(actionFailedState, false)
            // The bump refetches the list so it reflects the confirmed change.
            writeReload(reload, readReload(reload) + 1)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled; the finally block still
            // runs.
            throw error
        } catch (error: Exception) {
            // A failure for a generation the gate no longer owns changes nothing here, though the
            // finally block still clears a matching ticket.
            if (!gate.owns(ownedGeneration)) return@launch
            writeCoverage(coverage, MemoPageCoverage.UNKNOWN)
            gate.invalidate()
            // Local state may be out of step after a failure, so the list is refetched.
            writeReload(reload, readReload(reload) + 1)
            // HTTP 409 is shown as a concurrent edit rather than a generic error.
            val conflict = error is MemoApiException && error.code == 409
            // Other failures use memoErrorMessage with a fallback text and add that the content is
            // kept.
            writeNotice(
                actionNoticeState,
                if (conflict) "This memo changed elsewhere. Refreshing it; review the latest version before trying again."
                else "${memoErrorMessage(error, "Could not confirm the change.")} Refreshing memos; your content has not been deleted."
            )
            setActionFailed(actionFailedState, true)
        } finally {
            // Clears the ticket only if it is still this request's, so a newer request's ticket
            // stays.
            if (readTicket(pendingState) == ownedGeneration) writeTicket(pendingState, null)
        }
    }
}

/**
 * These accessors only read or assign the holder's value.
 */
private fun readTicket(state: MutableState<MemoRequestTicket?>) = state.value

private fun readMemos(state: MutableState<List<JSONObject>>) = state.value

private fun readQuery(state: MutableState<MemoQuery>) = state.value

private fun readReload(state: MutableState<Int>) = state.value

private fun writeReload(state: MutableState<Int>, reload: Int) {
    state.value = reload
}

private fun setActionFailed(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}

private fun writeQuery(state: MutableState<MemoQuery>, query: MemoQuery) {
    state.value = query
}

private fun writeFilter(state: MutableState<String>, filter: String) {
    state.value = filter
}

private fun writeSearch(state: MutableState<String>, search: String) {
    state.value = search
}

private fun writeMemos(state: MutableState<List<JSONObject>>, memos: List<JSONObject>) {
    state.value = memos
}

private fun writeCoverage(state: MutableState<MemoPageCoverage>, coverage: MemoPageCoverage) {
    state.value = coverage
}

private fun writeMessage(state: MutableState<String>, message: String) {
    state.value = message
}

private fun writeNotice(state: MutableState<String>, message: String) {
    state.value = message
}

private fun writeTicket(state: MutableState<MemoRequestTicket?>, ticket: MemoRequestTicket?) {
    state.value = ticket
}

private fun writeUndo(state: MutableState<MemoUndo?>, undo: MemoUndo?) {
    state.value = undo
}

private fun writeDraft(state: MutableState<MemoItemDraft>, draft: MemoItemDraft) {
    state.value = draft
}

private fun writeError(state: MutableState<String>, message: String) {
    state.value = message
}

private fun writeMemo(state: MutableState<JSONObject>, memo: JSONObject) {
    state.value = memo
}
