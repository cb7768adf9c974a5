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

@Composable
private fun MemoCollectionBrowser(
    api: MemoApi,
    prefs: SharedPreferences,
    localValues: MemoLocalValues,
    agenda: Boolean,
    refresh: Int,
    linkError: String,
    onAskAI: (JSONObject) -> Unit,
    onEdit: (JSONObject) -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val agendaActions = LocalAgendaActions.current
    val scope = rememberCoroutineScope()
    val home = if (agenda) MemoScope.AGENDA else MemoScope.ACTIVE

    // Last saved page for a query, shown until the network answers.
    fun cached(target: MemoQuery): List<JSONObject> =
        prefs.getString(memoNamespace(target), null)?.let { MemoJson.decodeMemos(it) }.orEmpty()

    // The sort chosen in the menu is stored as "memo_sort" and read back here, so it survives
    // restarts.
    var query by remember { mutableStateOf(MemoQuery(home, sort = MemoSort.from(prefs.getString("memo_sort", null)))) }
    val gate = remember { MemoRequestGate(query) }
    // Home and history keep separate search text, so switching back to either view restores what
    // was typed there.
    var homeSearch by remember { mutableStateOf("") }
    var historySearch by remember { mutableStateOf("") }
    var memos by remember { mutableStateOf(cached(query)) }
    var offset by remember { mutableStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var coverage by remember { mutableStateOf(MemoPageCoverage.UNKNOWN) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf("") }
    var actionNotice by remember { mutableStateOf("") }
    var actionFailed by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<MemoRequestTicket?>(null) }
    var undo by remember { mutableStateOf<MemoUndo?>(null) }
    var reload by remember { mutableStateOf(0) }
    var sortMenu by remember { mutableStateOf(false) }
    var reordering by remember { mutableStateOf(false) }
    val reorder = remember { MemoReorderState() }
    val canMove = coverage.canReorder(query)
    // With Manual sort and no search, incomplete coverage is the only thing blocking reordering,
    // so the hint asks for a refresh.
    val moveHint = if (
        query.sort == MemoSort.MANUAL && query.search.isEmpty()
    ) "Refresh memos before reordering; the saved list may be incomplete." else "Use Manual sort and clear search to reorder."
    val history = query.scope == MemoScope.HISTORY
    val draftStore = remember(localValues) { MemoItemDraftStore(localValues) }
    // The draft is re-read whenever the store changes, so a draft kept earlier is restored.
    var itemDraft by remember(draftStore) { mutableStateOf(draftStore.read()) }
    var editorOpen by remember { mutableStateOf(false) }
    var editorError by remember { mutableStateOf("") }
    var reviewing by remember { mutableStateOf(false) }
    var reviewedMemo by remember { mutableStateOf<JSONObject?>(null) }

    fun select(next: MemoQuery) {
        // The gate hears about the new query first, so a request still running for the old one is
        // treated as stale when it returns.
        gate.select(next)
        query = next
        reorder.clear()
        reordering = false
        memos = cached(next)
        offset = 0
        hasMore = false
        loading = false
        // Coverage falls back to UNKNOWN because the list now comes from the cache, which may be
        // incomplete; reordering and Load more wait for a fresh page.
        coverage = MemoPageCoverage.UNKNOWN
        loadError = ""
        actionNotice = ""
        undo = null
    }

    fun back() {
        select(MemoQuery(home, homeSearch, query.sort))
    }

    suspend fun load(append: Boolean) {
        val request = gate.begin(if (append) offset else 0)
        loading = true
        loadError = ""
        val result = api.listMemos(request.query, request.offset, signal = request.signal)
        // Stale answers return before touching any state, so they cannot clear the progress bar or
        // replace the list of a newer request.
        if (!gate.isCurrent(request)) return
        loading = false
        when (result) {
            is MemoActionResult.Success -> {
                val page = result.value
                memos = if (append) memos + page.memos else page.memos
                offset = page.nextOffset
                hasMore = page.hasMore
                coverage = MemoPageCoverage.forList(request.query, page.nextOffset, page.hasMore)
                // The fetched page is saved under its query's namespace, so cached() can show it
                // before the next load answers.
                prefs.edit().putString(memoNamespace(request.query), MemoJson.encode(page)).apply()
            }
            is MemoActionResult.Failure -> loadError = result.message
            else -> Unit
        }
    }

    fun mutateMemo(mutation: MemoMutation, onDone: (Boolean) -> Unit) {
        // Only one mutation may run at a time, and none starts while the lifecycle is below
        // STARTED; in both cases the caller hears false.
        if (pending != null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            onDone(false)
            return
        }
        val ticket = gate.beginMutation()
        pending = ticket
        scope.launch {
            val result = api.mutateMemo(mutation)
            // When the gate no longer accepts this ticket, the result is not applied and the
            // caller hears false.
            if (!gate.finishMutation(ticket)) {
                onDone(false)
                return@launch
            }
            pending = null
            when (result) {
                is MemoActionResult.Success -> {
                    // Undo sets the memo back to its previous status. Any select clears it.
                    undo = mutation.undo
                    actionNotice = mutation.successNotice
                    actionFailed = false
                    agendaActions.memoChanged(result.value)
                    // Bumping reload restarts the list effect, so the page is fetched again after
                    // every successful change.
                    reload += 1
                    onDone(true)
                }
                is MemoActionResult.Failure -> {
                    actionNotice = result.message
                    actionFailed = true
                    onDone(false)
                }
                else -> onDone(false)
            }
        }
    }

    fun changeStatus(memo: JSONObject, status: String) {
        mutateMemo(MemoMutation(memo, status, "Status updated.")) { }
    }

    fun moveMemo(memo: JSONObject, move: MemoMove) {
        // This is checked again when tapped, since coverage may have changed after the card was
        // drawn.
        if (!coverage.canReorder(query)) {
            actionNotice = moveHint
            actionFailed = true
            return
        }
        mutateMemo(MemoMutation.move(memo, move)) { }
    }

    // Keeps the draft on the device; false when it could not be stored.
    fun keepDraft(next: MemoItemDraft): Boolean {
        // The in-memory draft updates even when writing fails, so typing stays on screen. Only the
        // return value reports the storage failure.
        itemDraft = next
        return try {
            draftStore.write(next)
            editorError = ""
            true
        } catch (e: Exception) {
            editorError = "Could not keep this draft on the device."
            false
        }
    }

    fun clearDraft(draft: MemoItemDraft) {
        // The draft is cleared only when the current draft still equals the one that was saved. A
        // draft edited while the save ran stays.
        if (itemDraft != draft) return
        draftStore.clear()
        itemDraft = null
        editorOpen = false
        reviewedMemo = null
        editorError = ""
    }

    fun openItemEditor(memo: JSONObject, item: JSONObject?) {
        if (pending != null) return
        reviewedMemo = null
        // The editor opens only when the draft could be stored, so an open editor always has a
        // kept draft behind it.
        if (keepDraft(MemoItemDraft.from(memo, item))) {
            editorOpen = true
        }
    }

    fun saveItem() {
        val draft = itemDraft ?: return
        // The draft is written again before sending, so a copy remains on the device if the
        // request does not finish.
        if (pending != null || reviewing || !keepDraft(draft)) return
        mutateMemo(draft.toMutation()) { saved ->
            if (saved) clearDraft(draft)
        }
    }

    fun reviewItem() {
        val draft = itemDraft ?: return
        if (pending != null || reviewing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (!keepDraft(draft)) return
        // Reviewing takes a mutation ticket too, so pending blocks saves and other changes until
        // the fetch returns.
        val ticket = gate.beginMutation()
        pending = ticket
        reviewing = true
        scope.launch {
            val result = api.getMemo(draft.memoId)
            // When the ticket is refused, the fetched memo is not applied.
            if (!gate.finishMutation(ticket)) return@launch
            pending = null
            reviewing = false
            when (result) {
                is MemoActionResult.Success -> reviewedMemo = result.value
                is MemoActionResult.Failure -> editorError = result.message
                else -> Unit
            }
        }
    }

    // Back is intercepted only in history, where it returns to the home scope with its saved
    // search.
    BackHandler(history) {
        back()
    }

    DisposableEffect(gate) {
        // Closing the gate means results that arrive after this screen leaves are ignored.
        onDispose { gate.close() }
    }

    // These keys restart loading on a new query, a reload bump or a parent refresh.
    // repeatOnLifecycle fetches again each time the screen returns to STARTED and cancels the
    // fetch while stopped.
    LaunchedEffect(query, reload, refresh, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            load(append = false)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (history) {
                IconButton(onClick = ::back) {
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
                IconButton(onClick = { sortMenu = true }, enabled = pending == null) {
                    Icon(Icons.Default.Sort, contentDescription = uiText("Memo sort: %1\$s", uiText(query.sort.label)))
                }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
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
                                prefs.edit().putString("memo_sort", sort.name).apply()
                                select(query.copy(sort = sort))
                            }
                        )
                    }
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text(if (reordering) uiText("Done reordering") else uiText("Reorder")) },
                        enabled = canMove,
                        onClick = {
                            sortMenu = false
                            reordering = !reordering
                        }
                    )
                    if (!canMove) {
                        Text(
                            uiNotice(moveHint),
                            modifier = Modifier.widthIn(max = 240.dp).padding(12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            if (!history) {
                TextButton(onClick = {
                    select(MemoQuery(MemoScope.HISTORY, historySearch, query.sort))
                }) { Text(uiText("History")) }
            }
        }
        OutlinedTextField(
            value = query.search,
            onValueChange = { value ->
                if (history) historySearch = value else homeSearch = value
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
        if (actionNotice.isNotBlank()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = uiNotice(actionNotice),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (actionFailed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodySmall
                )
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
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(
                    enabled = !loading,
                    onClick = { reload += 1 }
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
                if (history) {
                    Text(
                        text = uiText("Completed and archived memos. Restore a memo to return it to your active list."),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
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
                    if (hasMore) {
                        Text(uiText("Load more before moving past this page."), style = MaterialTheme.typography.bodySmall)
                    }
                }
                val ids = memos.map { it.getString("id") }
                memos.forEach { memo ->
                    key(memo.getString("id")) {
                        val id = memo.getString("id")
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
