/*
 * Starts a report for a message by storing it in shared state and resetting the related flags.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReportAction(
    private val msg: JSONObject,
    private val more: MutableState<Boolean>,
    private val reporting: MutableState<JSONObject?>,
    private val reportReason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // more is switched off first, then the message is stored and any reason left from an
        // earlier report is cleared.
        more.value = false
        reporting.value = msg
        reportReason.value = ""
    }
}
