/*
 * Lets callers trigger a full reload of the memo reference picker as a plain function, launching
 * memoReferencePickerLoad in the given scope with the shared Compose state holders.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MemoReferenceLoadLauncher(
    private val scope: CoroutineScope,
    private val gate: MemoRequestGate,
    private val api: MemoApi,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val offset: MutableState<Int>,
    private val rows: MutableState<List<JSONObject>>,
    private val more: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes reset = true rather than continuing a previous load, and returns at once without
        // waiting for the launched coroutine.
        scope.launch { memoReferencePickerLoad(gate, api, busy, error, offset, rows, more, reset = true) }
    }
}
