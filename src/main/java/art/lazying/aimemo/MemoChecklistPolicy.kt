/*
 * Reads memo JSON (checklist items and memo references) and applies list rules to it: copy text,
 * the visible order under ChecklistOptions, and the checks on moving items. A move is an id plus
 * the id it should sit before, where null means the end.
 */
package art.lazying.aimemo

import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun requireMemoId(id: String) {
    // The round-trip rejects strings that UUID.fromString accepts but that are not canonical, such
    // as uppercase hex.
    require(UUID.fromString(id).toString() == id) { "Refresh this memo before trying again." }
}

/**
 * A missing or unparseable timestamp becomes 0, so under the descending sorts that item goes last.
 */
private fun parseEpochMillis(item: JSONObject, key: String): Long = runCatching {
    OffsetDateTime.parse(item.optString(key)).toInstant().toEpochMilli()
}.getOrDefault(0L)

internal fun JSONObject.memoItems(): List<JSONObject> = optJSONArray("items")?.let { items ->
    (0 until items.length()).map(items::getJSONObject)
} ?: emptyList()

@JvmName("memoItemsOf")
internal fun memoItems(memo: JSONObject) = memo.memoItems()

internal fun memoCopyText(memo: JSONObject): String = buildList {
    memo.optString("title").takeIf(String::isNotBlank)?.let(::add)
    memo.optString("content").takeIf(String::isNotBlank)?.let(::add)
    // Each item becomes a checkbox line, and newlines in its text get a two-space indent so they
    // stay under the bullet.
    memo.memoItems().takeIf(List<JSONObject>::isNotEmpty)
        ?.joinToString("\n", transform = { "- [${if (it.optBoolean("completed")) "x" else " "}] ${it.optString("text").replace("\n", "\n  ")}" })
        ?.let(::add)
}.joinToString("\n\n")

internal fun visibleMemoItems(memo: JSONObject): List<JSONObject> {
    val options = ChecklistOptions.from(memo)
    val sorted = when (options.sort) {
        MemoSort.MANUAL -> memo.memoItems()
        MemoSort.CREATED -> memo.memoItems().sortedByDescending { parseEpochMillis(it, "created_at") }
        MemoSort.UPDATED -> memo.memoItems().sortedByDescending { parseEpochMillis(it, "updated_at") }
        MemoSort.TITLE -> memo.memoItems().sortedBy { it.optString("text").lowercase(Locale.ROOT) }
    }.filterNot { options.hideCompleted && it.optBoolean("completed") }
    if (options.completedPosition != "bottom") return sorted
    return sorted.filterNot { it.optBoolean("completed") } + sorted.filter { it.optBoolean("completed") }
}

internal fun adjacentMemoMove(ids: List<String>, id: String, direction: Int, hasMore: Boolean = false): MemoMove? {
    val index = ids.indexOf(id)
    if (index < 0 || direction !in listOf(-1, 1)) return null
    if (direction < 0) return index.takeIf { it > 0 }?.let { MemoMove(id, ids[it - 1]) }
    if (index == ids.lastIndex) return null
    // Moving down places the item before the one two below; a null target means the end,
    // which is only safe when no further items remain to be loaded.
    val target = index + 2
    // With ids [a,b,c], moving a down gives target 2, MemoMove(a, c); moving b down gives target
    // 3, which equals the size, so it is MemoMove(b, null), or null when hasMore.
    return if (target == ids.size && hasMore) null else MemoMove(id, ids.getOrNull(target))
}

internal fun memoDrop(ids: List<String>, id: String, beforeId: String?, hasMore: Boolean = false): MemoMove? {
    val index = ids.indexOf(id)
    // A drop is null when it changes nothing or cannot be placed: unknown id, dropping before
    // itself or before its current successor, an end drop while more items remain, or an unknown
    // beforeId. Example: with [a,b,c], dropping a before b is null.
    return if (index < 0 || beforeId == id || beforeId == null && hasMore || beforeId != null && beforeId !in ids || ids.getOrNull(index + 1) == beforeId) null else MemoMove(id, beforeId)
}

internal fun JSONObject.memoRefs(): List<MemoReference> = optJSONArray("memo_refs")?.let { refs ->
    (0 until refs.length()).map { MemoReference.from(refs.getJSONObject(it)) }
} ?: emptyList()

internal fun validateMemoRefs(refs: List<MemoReference>) {
    // memoRefsJson calls this, so each serialization caps refs at five with no repeated id.
    require(refs.size <= 5 && refs.map(MemoReference::id).distinct().size == refs.size) { "Attach up to 5 different memos." }
}

internal fun memoRefsJson(refs: List<MemoReference>, local: Boolean = false): JSONArray {
    validateMemoRefs(refs)
    return JSONArray(refs.map { if (local) it.local() else it.wire() })
}

@JvmName("memoRefsJsonOf")
internal fun List<MemoReference>.memoRefsJson(local: Boolean = false) = memoRefsJson(this, local)
