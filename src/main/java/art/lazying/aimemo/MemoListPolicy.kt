/*
 * Memo list rules: mapping a swipe to a status, spotting a newer known revision, and merging pages
 * so each id appears once at its highest revision.
 */
package art.lazying.aimemo

import org.json.JSONObject

fun memoSwipeStatus(
    distance: Float,
    threshold: Float,
    status: String,
): String? {
    if (status != "open" || threshold <= 0f) return null
    // With threshold 100, 120 gives done, -100 gives archived, and 50 or any non-open memo gives
    // null.
    if (distance >= threshold) return "done"
    if (distance <= -threshold) return "archived"
    return null
}

fun hasNewerMemo(
    memo: JSONObject,
    known: List<JSONObject>,
): Boolean {
    if (known.isEmpty()) return false
    val acceptedId = memo.getString("id")
    val acceptedRevision = memo.optInt("revision")
    return known.any { other ->
        other.getString("id") == acceptedId &&
            other.optInt("revision") > acceptedRevision
    }
}

fun mergeMemoPage(
    existing: List<JSONObject>,
    incoming: List<JSONObject>,
    scope: MemoScope,
    known: List<JSONObject> = emptyList(),
): List<JSONObject> {
    val available = existing + incoming
    val latest = linkedMapOf<String, JSONObject>()
    (available + known).forEach { memo ->
        val id = memo.getString("id")
        val current = latest[id]
        if (current == null || memo.optInt("revision") > current.optInt("revision")) {
            latest[id] = memo
        }
    }
    // Order follows first appearance in existing then incoming; known only supplies newer copies,
    // never new ids, and scope filters the newest copy.
    return available.map { it.getString("id") }.distinct()
        .map { latest.getValue(it) }
        .filter(scope::contains)
}
