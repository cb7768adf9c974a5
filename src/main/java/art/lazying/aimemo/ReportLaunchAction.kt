/*
 * Sends a report for one message in the background and shows the outcome through the notice state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ReportLaunchAction(
    private val scope: CoroutineScope,
    private val api: MemoApi,
    private val message: JSONObject,
    private val reportReason: MutableState<String>,
    private val reporting: MutableState<JSONObject?>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The reason is read when the coroutine runs, not when this action is built, so the latest
        // typed text is sent.
        scope.launch {
            try {
                api.request(
                    "/api/reports",
                    JSONObject().put("id", message.getString("id")).put("reason", reportReason.value),
                )
                reporting.value = null
                notice.value = "Report saved for review. Thank you."
            } catch (error: Exception) {
                notice.value = error.memoErrorMessage("Could not confirm the report was sent. Check again later.")
            }
        }
    }
}
