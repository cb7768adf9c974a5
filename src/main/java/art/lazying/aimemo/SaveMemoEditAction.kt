/*
 * Saves an edited memo through the API. On success it reconciles the agenda, closes the editor and
 * bumps the refresh counter. On failure it keeps the edit open with a message, and editSaving is
 * reset on every exit path.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONObject

internal class SaveMemoEditAction(
    private val api: MemoApi,
    private val change: JSONObject,
    private val agendaActions: AgendaActions?,
    private val editing: MutableState<JSONObject?>,
    private val memoRefresh: MutableState<Int>,
    private val editError: MutableState<String?>,
    private val editSaving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            val saved = api.request("/api/memos", change)
            val memo = saved.getJSONObject("memo")
            // If the caller was cancelled during the request, this stops before agenda or editor
            // state is touched, and the resulting exception is rethrown below.
            currentCoroutineContext().ensureActive()
            agendaActions?.reconcile(memo)
            editing.value = null
            memoRefresh.value = memoRefresh.value + 1
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The list is refreshed even on failure, while editing stays set so the edited text is
            // kept; a 409 gets the conflict message.
            memoRefresh.value = memoRefresh.value + 1
            editError.value =
                if (error is MemoApiException && error.code == 409) {
                    "This memo changed elsewhere. Your edit is still here; close and reopen the latest " +
                        "version before saving."
                } else {
                    error.memoErrorMessage("Could not confirm this save.") +
                        " Your edit is still here; review the latest memos before saving again."
                }
        } finally {
            editSaving.value = false
        }
    }
}
