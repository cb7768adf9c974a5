/*
 * Holds the browser's local state helpers. They read the memo cache from SharedPreferences, pick
 * cached memos for a query, store and clear item drafts, switch queries, and react to a memo
 * changed elsewhere. Drafts follow a fixed order: the state is set first and the store is written
 * second, and clearDraft resets the state only after the store confirms. select resets every
 * per-query state and seeds the list from the cache, so a newly chosen scope shows its saved memos
 * before its load finishes.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each key parses on its own, so a missing, malformed or non-array entry becomes an empty list
 * instead of discarding the other caches.
 */
internal fun readMemoCache(preferences: SharedPreferences): Map<String, List<JSONObject>> =
    (listOf("memos") + MemoScope.values().map { "memos_${it.wire}" }).associateWith { key ->
        runCatching { memoObjects(JSONArray(preferences.getString(key, "[]"))) }.getOrDefault(emptyList())
    }

// Cached memos are only shown for unsearched queries whose stored sort matches the requested one.
internal fun cached(preferences: SharedPreferences, query: MemoQuery): List<JSONObject> {
    // A search never shows cached memos, which matches the load caching only unsearched results.
    if (query.search.isNotEmpty()) return emptyList()
    val caches = readMemoCache(preferences)
    val key = "memos_${query.scope.wire}"
    // The sort is stored beside each scope key. With no stored sort or a different one, nothing is
    // shown. Otherwise the scope's own key is used, falling back to the shared "memos" list.
    return if (MemoSort.from(preferences.getString("${key}_sort", null)) != query.sort) emptyList()
    else mergeMemoPage(
        emptyList(),
        caches.getValue(if (preferences.contains(key)) key else "memos"),
        query.scope,
        caches.values.flatten(),
    )
}

/**
 * Returns whether the store accepted the draft. Callers such as the item save send nothing when
 * false is returned.
 */
internal fun keepDraft(
    store: MemoItemDraftStore,
    draftState: MutableState<MemoItemDraft?>,
    messageState: MutableState<String>,
    draft: MemoItemDraft,
): Boolean {
    // The draft is set in state before saving, so the edit survives in memory even when the save
    // throws and false is returned.
    draftState.value = draft
    return try {
        store.save(draft)
        // A successful save clears any earlier message, including an earlier storage error.
        messageState.value = ""
        true
    } catch (e: Exception) {
        messageState.value = "Could not keep this draft on this device. Check storage and try again before closing."
        false
    }
}

internal fun openItemEditor(
    ticketState: MutableState<MemoRequestTicket?>,
    objectState: MutableState<JSONObject?>,
    messageState: MutableState<String>,
    draftState: MutableState<MemoItemDraft?>,
    store: MemoItemDraftStore,
    editingState: MutableState<Boolean>,
    item: JSONObject,
    base: JSONObject?,
) {
    // While a write is pending, the editor does not open and no state changes.
    if (ticketState.value != null) return
    objectState.value = null
    messageState.value = ""
    // An existing draft is never replaced. The editor still opens on the unfinished one.
    if (draftState.value == null) keepDraft(store, draftState, messageState, MemoItemDraft.begin(item, base))
    else messageState.value = "Your unfinished item edit is kept. Finish or discard it before starting another."
    // Editing opens even when keepDraft fails to store a new draft, and its storage message stays
    // visible.
    editingState.value = true
}

internal fun clearDraft(
    store: MemoItemDraftStore,
    draftState: MutableState<MemoItemDraft?>,
    editingState: MutableState<Boolean>,
    objectState: MutableState<JSONObject?>,
    messageState: MutableState<String>,
    draft: MemoItemDraft,
) {
    try {
        // State is reset only when the store reports the draft cleared. A false result leaves
        // everything unchanged, with no message.
        if (store.clear(draft)) {
            draftState.value = null
            editingState.value = false
            objectState.value = null
            messageState.value = ""
        }
    } catch (e: Exception) {
        // After an exception the draft, the editor and the reviewed memo stay as they were.
        messageState.value = "Could not clear the saved draft. Review the checklist before saving again."
    }
}

internal fun select(
    gate: MemoRequestGate,
    reorder: MemoReorderState,
    queryState: MutableState<MemoQuery>,
    preferences: SharedPreferences,
    itemsState: MutableState<List<JSONObject>>,
    pageState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    exhaustedState: MutableState<Boolean>,
    coverageState: MutableState<MemoPageCoverage>,
    titleState: MutableState<String>,
    noteState: MutableState<String>,
    undoState: MutableState<MemoUndo?>,
    dirtyState: MutableState<Boolean>,
    requested: MemoQuery,
) {
    // Reselecting the same query keeps loaded pages and any unsaved title, note and undo.
    if (requested == queryState.value) return
    gate.select(requested)
    queryState.value = requested
    // The list is seeded from the cache, and it is empty when searching or when the stored sort
    // differs.
    itemsState.value = cached(preferences, requested)
    pageState.value = 0
    loadingState.value = false
    exhaustedState.value = false
    // With coverage UNKNOWN, the next append in memoCollectionBrowserLoad reloads from offset 0
    // instead of continuing.
    coverageState.value = MemoPageCoverage.UNKNOWN
    titleState.value = ""
    noteState.value = ""
    undoState.value = null
    dirtyState.value = false
    reorder.cancel()
}

/**
 * Only the scope changes. The current search text and the existing sort carry over.
 */
internal fun back(
    scope: MemoScope,
    searchState: MutableState<String>,
    queryState: MutableState<MemoQuery>,
    gate: MemoRequestGate,
    reorder: MemoReorderState,
    preferences: SharedPreferences,
    itemsState: MutableState<List<JSONObject>>,
    pageState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    exhaustedState: MutableState<Boolean>,
    coverageState: MutableState<MemoPageCoverage>,
    titleState: MutableState<String>,
    noteState: MutableState<String>,
    undoState: MutableState<MemoUndo?>,
    dirtyState: MutableState<Boolean>,
) = select(
    gate, reorder, queryState, preferences, itemsState, pageState, loadingState, exhaustedState,
    coverageState, titleState, noteState, undoState, dirtyState,
    MemoQuery(scope, searchState.value, queryState.value.sort),
)

/**
 * mutateMemo calls this before and after a request. The load calls it with resetMutations false
 * and then sets coverage itself.
 */
internal fun changedElsewhere(
    gate: MemoRequestGate,
    undoState: MutableState<MemoUndo?>,
    messageState: MutableState<String>,
    staleState: MutableState<Boolean>,
    coverageState: MutableState<MemoPageCoverage>,
    countState: MutableState<Int>,
    resetMutations: Boolean = true,
) {
    undoState.value = null
    messageState.value = "This memo changed elsewhere. Review the latest version before trying again."
    staleState.value = true
    // With resetMutations false, coverage, the gate and the counter stay as they are. Undo,
    // message and stale are still set.
    if (resetMutations) {
        coverageState.value = MemoPageCoverage.UNKNOWN
        gate.invalidate()
        // In mutateMemo's calls, countState is reloadRequest, so this increment asks for a reload.
        countState.value++
    }
}
