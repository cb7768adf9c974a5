/*
 * Runs one memo load: it opens a request on the gate, fetches pages into a list, merges them with
 * the shown memos and every cached memo, then updates the count, the has-more flag, the coverage
 * and the scope's cache. Every state write after a suspension point is guarded by
 * requestGate.accepts, so only the newest load changes the UI. The lifecycle parameter works as
 * the loading flag: true while the request runs, and lowered in finally. Errors go to message, and
 * cancellation passes through untouched.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

// Loads a page of memos, merges it with the shown and cached memos and updates the browser's UI state.
internal suspend fun memoCollectionBrowserLoad(
    requestGate: MemoRequestGate,
    api: MemoApi, preferences: SharedPreferences, coverage: MutableState<MemoPageCoverage>,
    loadedCount: MutableState<Int>, lifecycle: MutableState<Boolean>,
    message: MutableState<String>, memos: MutableState<List<JSONObject>>,
    undo: MutableState<MemoUndo?>,
    savedMessage: MutableState<String>,
    savedDetailReady: MutableState<Boolean>,
    savedDetailMemoId: MutableState<Int>,
    actionState: AgendaActions?, hasMore: MutableState<Boolean>, append: Boolean = false
    ) {
        // Appending after a partial page set fetches one more page from the loaded count;
        // otherwise everything up to the previously loaded count is fetched again from the start.
        val useKeyset = append && coverage.value == MemoPageCoverage.PARTIAL
        // This is set to a confirmed value only on success, so after a failed load the next append
        // reloads from the start.
        coverage.value = MemoPageCoverage.UNKNOWN
        // The request from beginLoad supplies the query used for paths, scope merging and the
        // cache keys.
        val request = requestGate.beginLoad()
        val committedCount = loadedCount.value
        var offset = if (useKeyset) committedCount else 0
        // A full reload keeps fetching until it reaches the previously loaded count, at least one
        // page. For example, 45 loaded with pages of 20 fetches offsets 0, 20 and 40, ending at
        // 60.
        val unfilteredTarget = if (useKeyset) 1 else maxOf(loadedCount.value, 1)
        // The old error is cleared when fetching begins. The flag is lowered in finally only if
        // this load is still accepted.
        lifecycle.value = true; message.value = ""
        try {
            val loaded = mutableListOf<JSONObject>(); var more = false
            do {
                val payload = api.request(request.query.path(offset))
                currentCoroutineContext().ensureActive()
                // A newer load may have started while waiting, and this stale response is then
                // dropped.
                if (!requestGate.accepts(request)) return
                val p: JSONArray = payload.getJSONArray("memos")
                val page = memoObjects(p)
                loaded.addAll(page)
                offset += page.size
                // An empty page ends the loop even if has_more is true, so the loop cannot spin.
                more = payload.optBoolean("has_more") && page.isNotEmpty()
            } while (!useKeyset && more && offset < unfilteredTarget)
            if (!requestGate.accepts(request)) return
            val currentItems = memos.value
            // Cached memos from every key join the visible set, so a newer revision held in any
            // scope's cache counts when checking undo and merging.
            val cachedItems = readMemoCache(preferences).values.flatten()
            val visibleItems = currentItems + cachedItems
            undo.value?.let {
                // A newer copy of the memo being undone ends that undo.
                if (hasNewerMemo(it.memo, visibleItems + loaded)) changedElsewhere(requestGate, undo, savedMessage, savedDetailReady, coverage, savedDetailMemoId, false)
            }
            // An append merges the new page onto the shown list. A full reload rebuilds from the
            // fetched pages alone, with visibleItems passed as the same kind of fence that
            // mutateMemo uses.
            memos.value = mergeMemoPage(if (useKeyset) memos.value else emptyList(), loaded, request.query.scope, visibleItems)
            memos.value.forEach { actionState?.reconcile(it) }
            // loadedCount becomes the next offset, so a later append starts right after the last
            // item received.
            loadedCount.value = offset; hasMore.value = more
            coverage.value = MemoPageCoverage.confirmed(more)
            // Only unsearched results are cached, so a search never overwrites a scope's saved
            // list.
            if (request.query.search.isEmpty()) preferences.edit().putString("memos_${request.query.scope.wire}", JSONArray(memos.value).toString()).putString("memos_${request.query.scope.wire}_sort", request.query.sort.wire).apply()
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) { if (requestGate.accepts(request)) message.value = memoErrorMessage(error, "Could not refresh memos. Saved items remain available; try again.") }
        finally { if (requestGate.accepts(request)) lifecycle.value = false }
}
