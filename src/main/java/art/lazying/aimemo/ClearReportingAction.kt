/*
 * No-argument callback that clears the report target by setting the shared reporting state to
 * null.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ClearReportingAction(
    private val reporting: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        reporting.value = null
    }
}
