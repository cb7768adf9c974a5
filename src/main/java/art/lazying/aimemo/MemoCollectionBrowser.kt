/*
 * Shows one memo list screen that switches between a home scope, agenda or active, and a history
 * scope. All screen state lives in MutableState holders created here and passed to top-level
 * helpers such as select, back, changeStatus, moveMemo and the load and draft functions, which
 * read and write those holders directly; the local functions only bind them. A MemoRequestGate
 * decides which request generation may still write results, and the pending ticket disables
 * actions while a request runs. Loading restarts through a LaunchedEffect whenever the query, the
 * reload counter or refresh changes, and a page cached in prefs is shown meanwhile. The item
 * editor dialog is drawn over the list while a kept draft is open.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * agenda picks the home scope, refresh is a parent counter whose change restarts loading,
 * linkError is shown as an error line above the list, and onEdit receives either a blank memo or a
 * copy of a listed one.
 */
@Composable
internal fun MemoCollectionBrowser(
    api: MemoApi,
    prefs: SharedPreferences,
    localValues: MemoLocalValues,
    agenda: Boolean,
    refresh: Int,
    linkError: String,
    onAskAI: (JSONObject) -> Unit,
    onEdit: (JSONObject) -> Unit
) {
    // The lifecycle drives repeatOnLifecycle below and is also handed to the mutation helpers;
    // changeStatus refuses to act before STARTED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // May be null; when present, changeStatus passes each saved memo to its reconcile.
    val agendaActions = LocalAgendaActions.current
    val scope = rememberCoroutineScope()
    // Home is the scope that Back and the title return to; history is entered only through the
    // History button.
    val home = if (agenda) MemoScope.AGENDA else MemoScope.ACTIVE

    // The sort chosen in the menu is stored as "memo_sort" and read back here, so it survives
    // restarts.
    val queryState = remember { mutableStateOf(MemoQuery(home, sort = MemoSort.from(prefs.getString("memo_sort", null)))) }
    val query by queryState
    // remember has no key, so the gate is built once from the first query and then shared by every
    // request this screen makes.
    val gate = remember { MemoRequestGate(query) }
    // Home and history keep separate search text, so switching back to either view restores what
    // was typed there.
    val homeSearch = remember { mutableStateOf("") }
    val historySearch = remember { mutableStateOf("") }
    // The last saved page for a query is shown until the network answers.
    val memosState = remember { mutableStateOf(cached(prefs, query)) }
    // memos is the list drawn below, in display order; its ids also drive the move buttons.
    val memos by memosState
    val offset = remember { mutableStateOf(0) }
    val hasMoreState = remember { mutableStateOf(false) }
    val hasMore by hasMoreState
    // coverage starts UNKNOWN; Load more is enabled only at PARTIAL, and canReorder reads it to
    // allow moves.
    val coverageState = remember { mutableStateOf(MemoPageCoverage.UNKNOWN) }
    val coverage by coverageState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val loadErrorState = remember { mutableStateOf("") }
    val loadError by loadErrorState
    val actionNoticeState = remember { mutableStateOf("") }
    val actionNotice by actionNoticeState
    val actionFailedState = remember { mutableStateOf(false) }
    val actionFailed by actionFailedState
    // A non-null ticket means a request is running; sorting, Undo, Add memo, New memo, Load more
    // and every card action are disabled until it clears.
    val pendingState = remember { mutableStateOf<MemoRequestTicket?>(null) }
    val pending by pendingState
    // undo holds the saved memo and its status before the last change; Undo sends that status back
    // through changeStatus.
    val undoState = remember { mutableStateOf<MemoUndo?>(null) }
    val undo by undoState
    // reload is a counter: bumping it restarts the loading effect, which is how Retry and the
    // helpers ask for a fresh page.
    val reload = remember { mutableStateOf(0) }
    var sortMenu by remember { mutableStateOf(false) }
    // reordering only toggles the drag handles and help text; moves still need canMove.
    val reorderingState = remember { mutableStateOf(false) }
    var reordering by reorderingState
    // Shared by the drag handles and memoReorderBounds; its active and before fields place the
    // drop divider.
    val reorder = remember { MemoReorderState() }
    // Recomputed on every composition from the current coverage and query.
    val canMove = coverage.canReorder(query)
    // With Manual sort and no search, incomplete coverage is the only thing blocking reordering,
    // so the hint asks for a refresh.
    val moveHint = if (
        query.sort == MemoSort.MANUAL && query.search.isEmpty()
    ) "Refresh memos before reordering; the saved list may be incomplete." else "Use Manual sort and clear search to reorder."
    val history = query.scope == MemoScope.HISTORY
    // Keyed on localValues, so a new value source gets a new draft store, and the draft below is
    // read from it.
    val draftStore = remember(localValues) { MemoItemDraftStore(localValues) }
    // The draft is re-read whenever the store changes, so a draft kept earlier is restored.
    val itemDraftState = remember(draftStore) { mutableStateOf(draftStore.read()) }
    val itemDraft by itemDraftState
    // The item editor is drawn only while editorOpen is true and itemDraft is non-null;
    // editorError is the message shown inside it.
    val editorOpenState = remember { mutableStateOf(false) }
    var editorOpen by editorOpenState
    val editorErrorState = remember { mutableStateOf("") }
    var editorError by editorErrorState
    // reviewing and reviewedMemo hold the state of a review request; a non-null reviewedMemo is
    // merged into the draft by the editor's last callback.
    val reviewingState = remember { mutableStateOf(false) }
    val reviewing by reviewingState
    val reviewedMemoState = remember { mutableStateOf<JSONObject?>(null) }
    var reviewedMemo by reviewedMemoState

    // Passes every list-related holder so select can reset them for next; the sort menu and the
    // search field both call it.
    fun select(next: MemoQuery) = select(
        gate, reorder, queryState, prefs, memosState, offset, loadingState, hasMoreState, coverageState,
        loadErrorState, actionNoticeState, undoState, reorderingState, next,
    )

    // Home goes back with its own saved search, history opens with its own.
    fun back(to: MemoScope = home) = back(
        to, if (to == home) homeSearch else historySearch, queryState, gate, reorder, prefs, memosState, offset,
        loadingState, hasMoreState, coverageState, loadErrorState, actionNoticeState, undoState, reorderingState,
    )

    // Handed to cards as a function reference; onDone receives the helper's Boolean result.
    fun mutateMemo(mutation: MemoMutation, onDone: (Boolean) -> Unit) = mutateMemo(
        lifecycle, gate, scope, pendingState, memosState, prefs, undoState, actionNoticeState, actionFailedState,
        coverageState, reload, api, agendaActions, queryState, mutation, onDone,
    )

    // Used by the card status actions and by Undo.
    fun changeStatus(memo: JSONObject, status: String) = changeStatus(
        lifecycle, gate, scope, pendingState, memosState, prefs, undoState, actionNoticeState, actionFailedState,
        coverageState, reload, api, agendaActions, queryState, memo, status,
    )

    // Called from the move buttons and from drag drops with the MemoMove they computed.
    fun moveMemo(memo: JSONObject, move: MemoMove) = moveMemo(
        moveHint, coverageState, queryState, pendingState, memosState, lifecycle, gate, scope, prefs, undoState,
        actionNoticeState, actionFailedState, reload, api, agendaActions, memo, move,
    )

    // Keeps the draft on the device; false when it could not be stored.
    fun keepDraft(next: MemoItemDraft) = keepDraft(draftStore, itemDraftState, editorErrorState, next)

    // Called by Discard only after keepDraft has succeeded.
    fun clearDraft(draft: MemoItemDraft) =
        clearDraft(draftStore, itemDraftState, editorOpenState, reviewedMemoState, editorErrorState, draft)

    // Cards open the item editor through this; item may be null.
    fun openItemEditor(memo: JSONObject, item: JSONObject?) = openItemEditor(
        pendingState, reviewedMemoState, editorErrorState, itemDraftState, draftStore, editorOpenState, memo, item,
    )

    // Bound to the editor's Save action.
    fun saveItem() = memoCollectionBrowserSaveItem(
        itemDraftState, pendingState, reviewingState, draftStore, editorErrorState, reviewedMemoState,
        editorOpenState, lifecycle, gate, scope, memosState, prefs, undoState, actionNoticeState,
        actionFailedState, coverageState, reload, api, agendaActions, queryState,
    )

    // Bound to the editor's Review action.
    fun reviewItem() = memoCollectionBrowserReviewItem(
        lifecycle, gate, scope, itemDraftState, pendingState, reviewingState, draftStore, editorErrorState,
        reviewedMemoState, api,
    )

    // Load more calls this with true and the loading effect calls it with false; each branch hands
    // the same holders to a different top-level loader.
    suspend fun load(append: Boolean) {
        if (append) {
            memoCollectionBrowserInitialLoad(
                gate, api, prefs, coverageState, offset, loadingState, loadErrorState, memosState, undoState,
                actionNoticeState, actionFailedState, reload, agendaActions, hasMoreState,
            )
        } else {
            memoCollectionBrowserLoad(
                gate, api, prefs, coverageState, offset, loadingState, loadErrorState, memosState, undoState,
                actionNoticeState, actionFailedState, reload, agendaActions, hasMoreState,
            )
        }
    }

    // Back is intercepted only in history, where it returns to the home scope with its saved
    // search.
    BackHandler(history) {
        back()
    }

    // Closing the gate means results that arrive after this screen leaves are ignored.
    DisposableEffect(gate) { GateDisposable(gate) }

    // These keys restart loading on a new query, a reload bump or a parent refresh.
    // repeatOnLifecycle fetches again each time the screen returns to STARTED and cancels the
    // fetch while stopped.
    LaunchedEffect(query, reload.value, refresh, lifecycle) {
        // The fetch runs each time the screen reaches STARTED, so returning from the background
        // reloads the current query.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            load(append = false)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Header: a back arrow in history, the title, the sort menu, then History in the home
        // scope.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (history) {
                IconButton(onClick = { back() }) {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = uiText("Back to %1\$s", if (agenda) uiText("Agenda") else uiText("Memos"))
                    )
                }
            }
            Text(
                text = if (history) uiText("Memo history") else if (agenda) uiText("Agenda") else uiText("Memos"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            Box {
                // The sort menu opens only when no request is pending.
                IconButton(onClick = { sortMenu = true }, enabled = pending == null) {
                    Icon(Icons.Default.Sort, contentDescription = uiText("Memo sort: %1\$s", uiText(query.sort.label)))
                }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    // Picking a sort stores its wire value first, so the next screen start reads
                    // the same sort, then selects a query that differs only in sort.
                    MemoSort.values().forEach { sort ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    uiText(sort.label),
                                    fontWeight = if (sort == query.sort) FontWeight.SemiBold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                sortMenu = false
                                prefs.edit().putString("memo_sort", sort.wire).apply()
                                select(query.copy(sort = sort))
                            }
                        )
                    }
                    HorizontalDivider()
                    // Enabled only when canMove; choosing it flips reordering and closes the menu.
                    DropdownMenuItem(
                        text = { Text(if (reordering) uiText("Done reordering") else uiText("Reorder")) },
                        enabled = canMove,
                        onClick = {
                            sortMenu = false
                            reordering = !reordering
                        }
                    )
                    // When moves are blocked, the menu explains why with moveHint.
                    if (!canMove) {
                        Text(
                            uiNotice(moveHint),
                            modifier = Modifier.widthIn(max = 240.dp).padding(12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // back(HISTORY) opens history with its own saved search.
            if (!history) {
                TextButton(onClick = { back(MemoScope.HISTORY) }) { Text(uiText("History")) }
            }
        }
        // Each keystroke stores the text in the current scope's search holder and builds a new
        // query from it; a changed query restarts the loading effect.
        OutlinedTextField(
            value = query.search,
            onValueChange = { value ->
                if (history) historySearch.value = value else homeSearch.value = value
                select(query.copy(search = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (history) uiText("Search history") else uiText("Search memos")) },
            singleLine = true
        )
        if (linkError.isNotBlank()) {
            Text(
                text = uiNotice(linkError),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Notices use PoliteLiveRegion semantics so screen readers announce them, and they turn
        // red only when actionFailed is set.
        if (actionNotice.isNotBlank()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = uiNotice(actionNotice),
                    modifier = Modifier
                        .weight(1f)
                        .semantics(properties = PoliteLiveRegion),
                    color = if (actionFailed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // Undo appears while an undo record exists and is disabled while a request is
                // pending.
                undo?.let { previous ->
                    TextButton(
                        enabled = pending == null,
                        onClick = { changeStatus(previous.memo, previous.previousStatus) }
                    ) { Text(uiText("Undo")) }
                }
            }
        }
        if (loadError.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = uiNotice(loadError),
                    modifier = Modifier
                        .weight(1f)
                        .semantics(properties = PoliteLiveRegion),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // Retry is disabled while a load runs and acts through the reload counter.
                TextButton(
                    enabled = !loading,
                    onClick = ReloadAction(reload)
                ) { Text(uiText("Retry")) }
            }
        }
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // A kept draft with the editor closed shows a button that reopens it.
        if (itemDraft != null && !editorOpen) {
            TextButton(
                onClick = { editorOpen = true },
                enabled = pending == null
            ) { Text(uiText("New memo")) }
        }
        // Keyed on scope, so switching between home and history starts with a fresh scroll
        // position.
        key(query.scope) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // History shows an explanation; the home scopes show Add memo and, for agenda,
                // swipe help.
                if (history) {
                    Text(
                        text = uiText("Completed and archived memos. Restore a memo to return it to your active list."),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Add memo opens the editor on a blank open note with no id and an empty tag
                    // array.
                    FilledTonalButton(
                        enabled = pending == null,
                        onClick = { onEdit(JSONObject().put("title", "").put("content", "").put("kind", "note").put("status", "open").put("tags", JSONArray())) }
                    ) { Text(uiText("Add memo")) }
                    if (agenda) {
                        Text(
                            text = uiText("Open dated memos. Add a Calendar copy or choose a reminder on this device. Swipe left for Edit and Archive."),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The empty message waits until loading ends; a search message takes priority over
                // the scope messages.
                if (!loading && memos.isEmpty()) {
                    Text(
                        text = if (query.search.isNotBlank()) {
                            uiText("No matching memos.")
                        } else if (history) {
                            uiText("No completed or archived memos yet.")
                        } else {
                            uiText("No open memos here yet.")
                        },
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (reordering) {
                    Text(
                        uiText("Hold a handle to move a memo. Its menu also has Move up and Move down."),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // While more pages exist, the user is told to load them before moving past
                    // this one.
                    if (hasMore) {
                        Text(uiText("Load more before moving past this page."), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // ids are in display order; getString throws if any memo lacks an id.
                val ids = memos.map { it.getString("id") }
                memos.forEach { memo ->
                    key(memo.getString("id")) {
                        val id = memo.getString("id")
                        // -1 asks for the neighbour above and 1 for the one below; a null result,
                        // or canMove being false, leaves the card without that move.
                        val moveUp = if (canMove) {
                            // Moves that would cross a page boundary depend on hasMore, so
                            // adjacentMemoMove receives it along with the ids.
                            adjacentMemoMove(ids, id, -1, hasMore)
                        } else null
                        val moveDown = if (canMove) {
                            adjacentMemoMove(ids, id, 1, hasMore)
                        } else null
                        Column(Modifier.memoReorderBounds(id, reorder)) {
                            // The primary divider marks where the dragged memo would land: above
                            // the memo whose id is reorder.before.
                            if (reorder.active != null && reorder.before == id) {
                                HorizontalDivider(thickness = 2.dp, color = MaterialTheme.colorScheme.primary)
                            }
                            // The edit callback gets a copy made by a JSON round trip, so editor
                            // changes never touch the listed object; the last text argument
                            // explains why moves are limited, or is null when they are not.
                            MemoReadingCard(
                                memo,
                                pending != null,
                                { onEdit(JSONObject(memo.toString())) },
                                { changeStatus(memo, it) },
                                { onAskAI(memo) },
                                ::mutateMemo,
                                ::openItemEditor,
                                moveUp?.let { move -> { moveMemo(memo, move) } },
                                moveDown?.let { move -> { moveMemo(memo, move) } },
                                if (!canMove) moveHint else if (hasMore) "Load more before moving past this page." else null
                            ) { openMenu ->
                                if (reordering && canMove) {
                                    // Handles show only while reordering with canMove and are
                                    // enabled only when no request is pending; a missing revision
                                    // reads as 0 through optInt.
                                    MemoDragHandle(
                                        id,
                                        memo.optInt("revision"),
                                        ids,
                                        pending == null,
                                        reorder,
                                        hasMore,
                                        openMenu
                                    ) { move -> moveMemo(memo, move) }
                                }
                            }
                        }
                    }
                }
                // A null reorder.before means the drop point is after the last memo on the page.
                if (reorder.active != null && reorder.before == null) {
                    HorizontalDivider(thickness = 2.dp, color = MaterialTheme.colorScheme.primary)
                }
                if (hasMore) {
                    // Load more needs no running load, no pending request and PARTIAL coverage,
                    // and it appends through load(true).
                    TextButton(
                        enabled = !loading && pending == null && coverage == MemoPageCoverage.PARTIAL,
                        onClick = { scope.launch { load(append = true) } }
                    ) { Text(uiText("Load more")) }
                }
            }
        }
    }
    if (editorOpen) {
        val draft = itemDraft
        if (draft != null) {
            // The first callback stores each text edit; the next two hide the editor or clear the
            // draft only when keepDraft returns true.
            MemoItemEditor(
                draft,
                pending != null,
                reviewing,
                editorError,
                reviewedMemo,
                { keepDraft(draft.copy(text = it)) },
                { if (keepDraft(draft)) editorOpen = false },
                { if (keepDraft(draft)) clearDraft(draft) },
                ::saveItem,
                ::reviewItem
            ) {
                // Merges a review result into the draft when one is present.
                val reviewed = reviewedMemo
                if (reviewed != null) {
                    // A throw from draft.reviewed is shown as an error and leaves the stored draft
                    // as it was.
                    try {
                        if (keepDraft(draft.reviewed(reviewed))) {
                            // The review result is dropped only once the merged draft has been
                            // stored.
                            reviewedMemo = null
                        }
                    } catch (e: Exception) {
                        editorError = "This item was removed or changed. Your draft is still kept."
                    }
                }
            }
        }
    }
}
