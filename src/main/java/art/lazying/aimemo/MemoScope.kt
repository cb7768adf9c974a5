/*
 * Decides by status whether a memo JSON object falls in each scope; a missing status counts as
 * open, never as history.
 */
package art.lazying.aimemo

import org.json.JSONObject

enum class MemoScope(val wire: String) {
    ACTIVE("active"),
    HISTORY("history"),
    AGENDA("agenda"),
    ALL("all");

    fun contains(memo: JSONObject): Boolean = when (this) {
        ACTIVE -> memo.optString("status", "open") == "open"
        HISTORY -> memo.optString("status") in listOf("done", "archived")
        // Also rejects a memo whose due_at is null, absent or blank.
        AGENDA ->
            memo.optString("status", "open") == "open" &&
                !memo.isNull("due_at") &&
                memo.optString("due_at").isNotBlank()
        ALL -> true
    }
}
