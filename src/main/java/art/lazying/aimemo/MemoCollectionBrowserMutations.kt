/*
 * Sends memo writes to the server and applies the confirmed result locally. mutateMemo refuses to
 * start while a write is pending, when the screen is stopped, or when a newer revision is already
 * known. It then takes an action ticket from the gate and sends the request in a coroutine.
 * Finally it merges the confirmed memo into the shown list and every scope's cache, invalidates
 * the gate and increments reloadRequest so that a fresh load follows. moveMemo checks that
 * reordering is allowed and that the ids are loaded, then builds an order mutation and passes it
 * to mutateMemo. The pending ticket state is shared with the item save and review functions.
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

// Confirms a memo mutation against the server and moves a memo in the list.
internal fun mutateMemo(
    lifecycle: Lifecycle,
    requests: MemoRequestGate,
    scope: CoroutineScope,
    pending: MutableState<MemoRequestTicket?>,
    memos: MutableState<List<JSONObject>>,
    preferences: SharedPreferences,
    undo: MutableState<MemoUndo?>,
    actionNotice: MutableState<String>,
    actionFailed: MutableState<Boolean>,
    pageCoverage: MutableState<MemoPageCoverage>,
    reloadRequest: MutableState<Int>,
    api: MemoApi,
    agenda: AgendaActions?,
    query: MutableState<MemoQuery>,
    action: MemoMutation,
    onComplete: (Boolean) -> Unit = IgnoreMutationResult,
) {
    // Reject a second write while one is pending or the screen is already stopped.
    if (pending.value != null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // The callback still runs with false, so a caller waiting on the result, such as the item
        // save, sees the rejection.
        onComplete(false)
        return
    }

    // This carries only id and revision, so the memo can be compared with the loaded list and the
    // cache before any request is sent.
    val pendingMemo = JSONObject().put("id", action.id).put("revision", action.revision)
    // A lambda, so the cache is read when the check runs.
    val allLoadedMemos = {
        memos.value + readMemoCache(preferences).values.flatten()
    }
    // When hasNewerMemo finds a newer copy in the list or the cache, nothing is sent and the
    // change is reported as made elsewhere.
    if (hasNewerMemo(pendingMemo, allLoadedMemos())) {
        changedElsewhere(requests, undo, actionNotice, actionFailed, pageCoverage, reloadRequest)
        onComplete(false)
        return
    }

    // The ticket serves as both the gate's action and the pending marker. Undo and notice are
    // cleared before the request, so an old undo can't be applied over this write.
    val ticket = requests.action().also { pending.value = it }
    undo.value = null
    actionNotice.value = ""
    scope.launch {
        try {
            val response = api.request(action.path, action.body)
            // If confirmed throws on the response, the catch below treats the outcome as unknown
            // and asks for a reload.
            val memo = action.confirmed(response)
            // Stop here if the coroutine was cancelled during the request.
            coroutineContext.ensureActive()
            // A later request or an invalidate has taken over the gate, so this response is
            // dropped without touching the list, the cache or the notices.
            if (!requests.owns(ticket)) return@launch
            val cache = readMemoCache(preferences)
            val newerMirrors = cache.values.flatten()
            // Cached pages of every scope are part of the fence, so a newer revision held only in
            // another scope's cache still blocks this write.
            val mergeFence = memos.value + newerMirrors
            if (hasNewerMemo(memo, mergeFence)) {
                // A newer revision is already known; refresh instead of applying the write.
                changedElsewhere(requests, undo, actionNotice, actionFailed, pageCoverage, reloadRequest)
                onComplete(false)
                return@launch
            }
            // The merge uses the browser's scope as it is when the response arrives, not when the
            // write started.
            memos.value = mergeMemoPage(memos.value, listOf(memo), query.value.scope, mergeFence)
            agenda?.reconcile(memo)
            val editor = preferences.edit()
            // Every scope's cached page gets the confirmed memo, so the scopes never disagree on
            // its revision; getValue needs every scope key in the map.
            MemoScope.values().forEach { scope ->
                val key = "memos_${scope.wire}"
                // readMemoCache maps a missing or unreadable key to an empty list, so a scope with
                // no cache is written with this memo merged into an empty list.
                val existing = cache.getValue(key)
                editor.putString(key, JSONArray(mergeMemoPage(existing, listOf(memo), scope, mergeFence)).toString())
            }
            // The unscoped "memos" key is removed, so only the per-scope entries stay.
            editor.remove("memos")
            editor.apply()
            // Even on success the page snapshot is dropped and a reload is requested, so server
            // ordering replaces the local merge.
            pageCoverage.value = MemoPageCoverage.UNKNOWN
            requests.invalidate()
            reloadRequest.value += 1
            actionFailed.value = false
            // onComplete(true) runs only after the list, the caches, the coverage and the reload
            // request have all been updated.
            onComplete(true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A response for a ticket the gate no longer owns changes nothing, not even the
            // notice.
            if (!requests.owns(ticket)) return@launch
            // The outcome is unknown; drop the pagination snapshot and reload.
            pageCoverage.value = MemoPageCoverage.UNKNOWN
            requests.invalidate()
            reloadRequest.value += 1
            actionFailed.value = true
            actionNotice.value = if (error is MemoApiException && error.code == 409) {
                "This memo changed elsewhere. Refreshing it; review the latest version before trying again."
            } else {
                memoErrorMessage(error, "Could not confirm the change.") +
                    " Refreshing memos; no action will be replayed."
            }
            onComplete(false)
        } finally {
            // Release the pending ticket only if it still belongs to this request.
            if (pending.value == ticket) pending.value = null
        }
    }
}

/**
 * Returns without notice unless reordering is allowed for this query, no write is pending and both
 * ids are on the loaded page.
 */
internal fun moveMemo(
    movedText: String,
    pageCoverage: MutableState<MemoPageCoverage>,
    query: MutableState<MemoQuery>,
    pending: MutableState<MemoRequestTicket?>,
    memos: MutableState<List<JSONObject>>,
    lifecycle: Lifecycle,
    requests: MemoRequestGate,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    undo: MutableState<MemoUndo?>,
    actionNotice: MutableState<String>,
    actionFailed: MutableState<Boolean>,
    reloadRequest: MutableState<Int>,
    api: MemoApi,
    agenda: AgendaActions?,
    memo: JSONObject,
    move: MemoMove,
) {
    // Every write and every load start set coverage to UNKNOWN, so reordering waits until a
    // successful load confirms coverage again.
    if (!pageCoverage.value.canReorder(query.value)) return
    // The move must belong to the memo passed in, and no write may be pending.
    if (pending.value != null || move.id != memo.optString("id")) return
    if (memos.value.none { it.optString("id") == move.id }) return
    // A null beforeId skips this check. Otherwise the neighbour it names must also be on the
    // loaded list.
    if (move.beforeId != null && memos.value.none { it.optString("id") == move.beforeId }) return
    try {
        // No onComplete is passed, so the default IgnoreMutationResult receives the result, and
        // failures surface only through actionNotice.
        mutateMemo(
            lifecycle = lifecycle,
            requests = requests,
            scope = scope,
            pending = pending,
            memos = memos,
            preferences = preferences,
            undo = undo,
            actionNotice = actionNotice,
            actionFailed = actionFailed,
            pageCoverage = pageCoverage,
            reloadRequest = reloadRequest,
            api = api,
            agenda = agenda,
            query = query,
            action = MemoMutation.order(memo, move.beforeId, query.value, pageCoverage.value),
        )
    } catch (_: Exception) {
        // Building the order mutation failed; report it with the given notice.
        actionNotice.value = movedText
        actionFailed.value = true
    }
}
