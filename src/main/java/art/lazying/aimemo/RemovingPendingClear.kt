/*
 * Discards the pending removal by setting the shared JSONObject state to null.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RemovingPendingClear(
    private val removingPending: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        removingPending.value = null
    }
}
