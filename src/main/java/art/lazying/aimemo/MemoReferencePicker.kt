/*
 * Lets the user pick up to five memos to link, and shows the picked ones as a removable list.
 * MemoReferencePicker keeps the selection, query, loaded rows, offset, busy, error and has-more
 * flags in remembered state, and passes them to small action objects and to
 * memoReferencePickerLoad. A query change goes through selectQuery, which clears the loaded pages
 * and changes the LaunchedEffect key, so the first page loads again; "Load more" appends from the
 * current offset. Each load takes a ticket from MemoRequestGate and writes its result only while
 * the gate still accepts that ticket, so a reply for an earlier query is dropped.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows one row per reference inside a column capped at 136dp that scrolls; a remove button is
 * drawn only when onRemove is given, and enabled = false disables it.
 */
@Composable
fun MemoReferenceChips(
    refs: List<MemoReference>,
    enabled: Boolean = true,
    onRemove: ((String) -> Unit)? = null
) {
    // Long reference lists scroll inside a capped height.
    Column(
        Modifier.heightIn(max = 136.dp).verticalScroll(rememberScrollState())
    ) {
        refs.forEach { ref ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.AlternateEmail,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // A blank title falls back to the "Untitled memo" text, and a long title is cut to
                // one line with an ellipsis.
                Text(
                    ref.title.ifBlank { uiText("Untitled memo") },
                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (onRemove != null) {
                    // The id is passed back, not the whole reference, so the caller removes by
                    // memo id.
                    IconButton(onClick = { onRemove(ref.id) }, enabled = enabled) {
                        Icon(Icons.Default.Close, contentDescription = uiText("Remove link to %1\$s", ref.title), modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

@Composable
fun MemoReferencePicker(
    api: MemoApi,
    initial: List<MemoReference>,
    saveError: String,
    onDismiss: () -> Unit,
    onSave: (List<MemoReference>) -> Unit
) {
    // remember has no key, so the selection is taken from initial only once; later changes to
    // initial do not reset an open picker.
    val selectedState = remember { mutableStateOf(initial) }
    val selected by selectedState
    val queryState = remember { mutableStateOf(MemoQuery(MemoScope.ALL)) }
    val query by queryState
    // The gate is built once from the first query; later queries reach it only through
    // selectQuery.
    val gate = remember { MemoRequestGate(query) }
    val rowsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val rows by rowsState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    // hasMore and offset stay as MutableState objects, not delegates, because the loaders write
    // them directly.
    val hasMore = remember { mutableStateOf(false) }
    val offset = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // The key never changes, since gate is remembered, so the effect from GateDisposable is
    // disposed only when the dialog leaves composition.
    DisposableEffect(gate) { GateDisposable(gate) }
    // Runs again on each query change.
    LaunchedEffect(query) { memoReferencePickerLoad(gate, api, busyState, errorState, offset, rowsState, hasMore, reset = true) }
    // A row shows whether it is selected, or selected at another revision.
    @Composable
    fun RowScope.MemoRow(row: JSONObject, ref: MemoReference) =
        ReferenceRow(selected.firstOrNull { it.id == ref.id }, ref, row)(this)
    // Only the confirm button hands the selection to onSave; dismissing calls onDismiss alone, so
    // unsaved picks are dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = SaveSelectionAction(onSave, selectedState)) { Text(uiText("Save links")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(uiText("Cancel")) } },
        title = { Text(uiText("Link memos")) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text(
                    uiText("Choose up to 5 existing memos. Ask for changes in your message; AI will work on these memos, not copies."),
                    style = MaterialTheme.typography.bodySmall
                )
                // saveError comes from the caller, so a failed save is shown here while the picks
                // stay in place.
                if (saveError.isNotBlank()) {
                    Text(uiNotice(saveError), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                MemoReferenceChips(selected, onRemove = RemoveReferenceAction(selectedState))
                OutlinedTextField(
                    query.search,
                    SearchQueryAction(queryState, gate, rowsState, offset, hasMore),
                    singleLine = true,
                    label = { Text(uiText("Search memos")) }
                )
                Row {
                    FilterChip(
                        query.scope == MemoScope.ALL,
                        ScopeAllAction(queryState, gate, rowsState, offset, hasMore),
                        label = { Text(uiText("All")) }
                    )
                    Spacer(Modifier.width(8.dp))
                    FilterChip(
                        query.scope == MemoScope.AGENDA,
                        ScopeAgendaAction(queryState, gate, rowsState, offset, hasMore),
                        label = { Text(uiText("Agenda")) }
                    )
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    if (error.isNotBlank()) {
                        Text(uiNotice(error), color = MaterialTheme.colorScheme.error)
                        // An error hides no rows: any rows already loaded stay below the retry
                        // button.
                        TextButton(MemoReferenceLoadLauncher(scope, gate, api, busyState, errorState, offset, rowsState, hasMore)) {
                            Text(uiText("Retry"))
                        }
                    }
                    // The empty message needs all three conditions, so it does not flash during a
                    // load or appear alongside an error.
                    if (!busy && rows.isEmpty() && error.isBlank()) {
                        Text(uiText("No matching memos."))
                    }
                    rows.forEach { row ->
                        val ref = MemoReference.from(row)
                        val isSelected = selected.any { it.id == ref.id }
                        // With five memos selected, only rows already in the selection stay
                        // enabled, so they can still be removed or swapped for another revision;
                        // every other row is disabled.
                        val canAdd = isSelected || selected.size < 5
                        TextButton(
                            // New links are added at the end, so the selection keeps the order in
                            // which memos were picked; another revision of a selected memo
                            // replaces it.
                            onClick = ToggleReferenceAction(selected.firstOrNull { it.id == ref.id }, ref, selectedState),
                            enabled = canAdd,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        ) {
                            MemoRow(row, ref)
                        }
                    }
                    // The has-more flag is read through .value because it is the raw state object
                    // shared with the loader.
                    if (hasMore.value) {
                        TextButton({
                            // reset = false makes the load use the stored offset and append to the
                            // current rows; the button is disabled while busy, so one page is not
                            // requested twice.
                            scope.launch { memoReferencePickerLoad(gate, api, busyState, errorState, offset, rowsState, hasMore, reset = false) }
                        }, enabled = !busy) {
                            Text(uiText("Load more"))
                        }
                    }
                }
            }
        }
    )
}

// Switches to a new query and clears the loaded page state.
internal fun selectQuery(
    gate: MemoRequestGate,
    query: MutableState<MemoQuery>,
    rows: MutableState<List<JSONObject>>,
    offset: MutableState<Int>,
    more: MutableState<Boolean>,
    next: MemoQuery,
) {
    // The gate is told first, so tickets taken for the old query can be judged against the new
    // one; the reset values below match what a first-page load starts from.
    gate.select(next)
    query.value = next
    rows.value = emptyList()
    offset.value = 0
    more.value = false
}

/**
 * Loads one page for the gate's current query, either from offset 0 (reset) or from the stored
 * offset (append). It updates rows, offset, the more flag, the error text and the busy flag, all
 * only while the gate still accepts its ticket.
 */
internal suspend fun memoReferencePickerLoad(
    gate: MemoRequestGate,
    api: MemoApi,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    offset: MutableState<Int>,
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    reset: Boolean,
) {
    val append = !reset
    // The ticket carries the query to request, so the path and scope below come from the gate, not
    // from the caller.
    val ticket = gate.beginLoad()
    busy.value = true
    error.value = ""
    try {
        val page = api.request(ticket.query.path(if (append) offset.value else 0))
        // If the coroutine was cancelled while the request ran, for example because the
        // LaunchedEffect restarted on a new query, this throws before any state is written.
        coroutineContext.ensureActive()
        // The finally block still runs, but busy is left for the accepted load to clear.
        if (!gate.accepts(ticket)) return
        val pageRows = page.getJSONArray("memos").let { array ->
            (0 until array.length()).map(array::getJSONObject)
        }
        // On reset the new page is merged into an empty list; otherwise it is merged into the rows
        // already shown.
        rows.value = mergeMemoPage(if (append) rows.value else emptyList(), pageRows, ticket.query.scope, rows.value)
        // For example, appending a page of 10 rows at offset 20 gives 30, while a reset that
        // returns 20 rows gives 20.
        offset.value = if (append) offset.value + pageRows.size else pageRows.size
        // has_more reads as false when it is missing, and an empty page also ends paging, so "Load
        // more" cannot repeat an empty request forever.
        more.value = page.optBoolean("has_more") && pageRows.isNotEmpty()
    } catch (exc: CancellationException) {
        // Cancellation is rethrown so that it is not shown as a load error.
        throw exc
    } catch (exc: Exception) {
        // Only the accepted load reports an error; the rows and selection it found stay unchanged.
        if (gate.accepts(ticket)) error.value = exc.memoErrorMessage("Could not load memos. Try again; your selected links are kept.")
    } finally {
        if (gate.accepts(ticket)) busy.value = false
    }
}
