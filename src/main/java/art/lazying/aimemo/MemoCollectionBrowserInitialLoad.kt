/*
 * Runs the memo collection browser's first load by handing every piece of its shared state to
 * memoCollectionBrowserLoad with a final true flag.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The MutableState holders are passed by reference, so any value the loader writes into them is
 * seen directly by whatever reads them.
 */
internal suspend fun memoCollectionBrowserInitialLoad(
    gate: MemoRequestGate,
    api: MemoApi,
    preferences: SharedPreferences,
    coverage: MutableState<MemoPageCoverage>,
    offset: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String>,
    memos: MutableState<List<JSONObject>>,
    undo: MutableState<MemoUndo?>,
    actionNotice: MutableState<String>,
    actionFailed: MutableState<Boolean>,
    reload: MutableState<Int>,
    agendaActions: AgendaActions?,
    hasMore: MutableState<Boolean>
) {
    // Arguments are positional and must keep the loader's parameter order; the trailing true is
    // the only thing this wrapper adds.
    memoCollectionBrowserLoad(
        gate, api, preferences, coverage, offset, loading, loadError, memos, undo,
        actionNotice, actionFailed, reload, agendaActions, hasMore, true
    )
}
