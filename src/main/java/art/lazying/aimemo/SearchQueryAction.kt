/*
 * Copies the current query with the given text as its search and other fields kept, then hands it,
 * the gate and the rows, offset and more states to selectQuery.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SearchQueryAction(
    private val query: MutableState<MemoQuery>,
    private val gate: MemoRequestGate,
    private val rows: MutableState<List<JSONObject>>,
    private val offset: MutableState<Int>,
    private val more: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        selectQuery(gate, query, rows, offset, more, query.value.copy(search = text))
    }
}
