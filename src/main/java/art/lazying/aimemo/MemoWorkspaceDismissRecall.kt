/*
 * Clears the recall target by setting recalling to null when invoked as a no-argument callback.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MemoWorkspaceDismissRecall(
    val recalling: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        recalling.value = null
    }
}
