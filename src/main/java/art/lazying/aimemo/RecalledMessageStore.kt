/*
 * Persists the recalled message ids as a JSON array in local values and filters those messages
 * out. Access is synchronized per instance.
 */
package art.lazying.aimemo

import org.json.JSONArray
import org.json.JSONObject

class RecalledMessageStore(private val values: MemoLocalValues) {
    private val ids = JSONArray(values.get("recalled_ids") ?: "[]").let { items ->
        List(items.length(), items::getString).toMutableSet()
    }
    private var dirty = false

    @Synchronized
    fun contains(id: String): Boolean = id in ids

    @Synchronized
    fun remember(recalled: Collection<String>) {
        // If a commit fails, dirty stays true, so the next call saves again even when it adds no
        // new ids.
        if (ids.addAll(recalled) || dirty) {
            dirty = true
            check(values.commit(mapOf("recalled_ids" to JSONArray(ids.toList()).toString()))) {
                "Message recalled, but local cleanup could not be saved. Refresh before leaving."
            }
            dirty = false
        }
    }

    @Synchronized
    fun filter(messages: List<JSONObject>): List<JSONObject> =
        messages.filter { it.optString("id") !in ids }
}
