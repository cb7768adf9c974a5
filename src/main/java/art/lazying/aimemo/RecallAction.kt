/*
 * Starts a recall by storing the message in shared recall state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RecallAction(
    private val msg: JSONObject,
    private val recallError: MutableState<String>,
    private val recalling: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // The error is cleared first so an error from an earlier recall does not show with this
        // one.
        recallError.value = ""
        recalling.value = msg
    }
}
