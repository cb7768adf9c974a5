/*
 * Reads a memo's checklist display settings from its checklist_options object and decides whether
 * items may be moved.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class ChecklistOptions(
    val sort: MemoSort = MemoSort.MANUAL,
    val completedPosition: String = "keep",
    val hideCompleted: Boolean = false
) {
    /**
     * Moving is allowed only for manual sort, completed items kept in place and nothing hidden.
     */
    val canMove: Boolean
        get() = sort == MemoSort.MANUAL && completedPosition == "keep" && !hideCompleted

    companion object {
        fun from(memo: JSONObject): ChecklistOptions {
            val options = memo.optJSONObject("checklist_options") ?: JSONObject()
            return ChecklistOptions(
                sort = MemoSort.from(options.optString("sort")),
                completedPosition = if (options.optString("completed_position") == "bottom") {
                    "bottom"
                } else {
                    "keep"
                },
                hideCompleted = options.optBoolean("hide_completed")
            )
        }
    }
}
