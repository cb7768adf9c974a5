/*
 * Builds a memo JSON object from the original memo and the current edit states and hands it to
 * onSave. id, revision and tags come from the original memo; title, content, kind, status and due
 * date come from the state values read at click time.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class MemoEditSaveAction(
    private val memo: JSONObject,
    private val onSave: (JSONObject) -> Unit,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val kind: MutableState<String>,
    private val status: MutableState<String>,
    private val date: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // opt gives null for an absent key, and org.json put with null drops the key, so the
        // JSONObject.NULL fallback keeps id, revision and due_at present as explicit nulls. Tags
        // are not edited here: a missing or non-array tags value is sent as an empty array.
        onSave(
            JSONObject()
                .put("id", memo.opt("id") ?: JSONObject.NULL)
                .put("revision", memo.opt("revision") ?: JSONObject.NULL)
                .put("title", title.value)
                .put("content", content.value)
                .put("kind", kind.value)
                .put("status", status.value)
                .put("tags", memo.optJSONArray("tags") ?: JSONArray())
                .put(
                    "due_at",
                    // A blank date clears the due date.
                    date.value.ifBlank { null } ?: JSONObject.NULL,
                ),
        )
    }
}
