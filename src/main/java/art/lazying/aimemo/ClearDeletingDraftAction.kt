/*
 * Dismisses the pending draft deletion prompt by setting the deletingDraft state back to null.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearDeletingDraftAction(
    private val deletingDraft: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deletingDraft.value = null
    }
}
