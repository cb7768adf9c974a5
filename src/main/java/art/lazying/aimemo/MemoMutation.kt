/*
 * Builds checked change requests for a memo's checklist items and for the position of a memo in
 * the list. Each request carries the memo id, the revision the change is based on, an API path and
 * a JSON body. The companion factories check the change against the memo as last loaded before
 * anything is sent. After the server replies, confirmed checks that the reply names the same memo
 * at a revision no older than the one sent.
 */
package art.lazying.aimemo

import org.json.JSONObject

data class MemoMutation(
    val id: String,
    val revision: Int,
    val path: String,
    val body: JSONObject,
) {
    fun confirmed(response: JSONObject): JSONObject {
        val memo = response.getJSONObject("memo")
        // An equal or newer revision is accepted: if revision 4 was sent, a reply at 5 passes and
        // a reply at 3 throws IllegalStateException.
        check(memo.getString("id") == id && memo.getInt("revision") >= revision) {
            "Could not confirm the memo change. Refresh before trying again."
        }
        return memo
    }

    companion object {
        fun items(memo: JSONObject, operation: JSONObject): MemoMutation {
            val memoId = memo.getString("id").also(::requireMemoId)
            val revision = memo.getInt("revision").also { require(it > 0) }
            // Parsing the operation's string form gives a separate object, so adding the revision
            // and trimmed text leaves the caller's operation unchanged. The memo's revision
            // overwrites any revision the caller supplied.
            val body = JSONObject(operation.toString()).put("revision", revision)
            val name = body.getString("operation")
            val expectedKeys = when (name) {
                "add" -> setOf("operation", "revision", "text")
                "update" -> setOf("operation", "revision", "item_id", "text", "completed")
                "remove" -> setOf("operation", "revision", "item_id")
                "move" -> setOf("operation", "revision", "item_id", "before_id")
                "options" -> setOf(
                    "operation", "revision", "sort", "completed_position", "hide_completed"
                )
                else -> error("Unsupported checklist change")
            }
            // Any key outside the set for the operation fails, but keys may be left out, so an
            // update with only item_id and completed passes here.
            require(body.keys().asSequence().all { it in expectedKeys })
            // Text is required for add and checked for update only when present. Code points are
            // counted, so a character outside the BMP counts once. The trimmed text is what gets
            // sent.
            if (name == "add" || body.has("text")) {
                val text = body.getString("text").trim()
                require(text.isNotEmpty() && text.codePointCount(0, text.length) <= 1000) {
                    "Use 1 to 1,000 characters per item."
                }
                body.put("text", text)
            }
            // The count is taken before the add, so a checklist with 199 items accepts one more
            // and a checklist with 200 does not.
            require(name != "add" || memoItems(memo).size < 200) {
                "This checklist already has 200 items."
            }
            // An item id missing from the loaded items means the local copy is stale.
            if (name in listOf("update", "remove", "move")) {
                val itemId = body.getString("item_id").also(::requireMemoId)
                require(memoItems(memo).any { it.getString("id") == itemId }) {
                    "Refresh this checklist before trying again."
                }
            }
            if (name == "move") {
                require(ChecklistOptions.from(memo).canMove) {
                    "Use Manual sort, keep completed items in place, and show all items to reorder."
                }
                // The key must be present even when its value is JSON null; a null value skips the
                // two checks below.
                require(body.has("before_id"))
                if (!body.isNull("before_id")) {
                    require(body.getString("before_id").also(::requireMemoId) != body.getString("item_id"))
                    require(memoItems(memo).any { it.getString("id") == body.getString("before_id") })
                }
            }
            // The value must equal the wire value of some MemoSort entry.
            require(!body.has("sort") || MemoSort.entries.any { it.wire == body.getString("sort") })
            require(
                !body.has("completed_position") ||
                    body.getString("completed_position") in listOf("keep", "bottom")
            )
            // Only real JSON booleans pass; a string such as "true" is rejected.
            require(!body.has("completed") || body.get("completed") is Boolean)
            require(!body.has("hide_completed") || body.get("hide_completed") is Boolean)
            return MemoMutation(
                id = memoId,
                revision = revision,
                path = "/api/memos/items?id=$memoId",
                body = body,
            )
        }

        fun sort(memo: JSONObject, sort: MemoSort) =
            items(memo, JSONObject().put("operation", "options").put("sort", sort.wire))

        fun hideCompleted(memo: JSONObject, hide: Boolean) =
            items(memo, JSONObject().put("operation", "options").put("hide_completed", hide))

        fun order(
            memo: JSONObject,
            beforeId: String?,
            query: MemoQuery,
            coverage: MemoPageCoverage,
        ): MemoMutation {
            require(coverage != MemoPageCoverage.UNKNOWN) { "Refresh memos before reordering." }
            // A null beforeId, which moves the memo to the end, is allowed only once every page is
            // loaded.
            require(beforeId != null || coverage == MemoPageCoverage.COMPLETE) {
                "Load all memos before moving to the end."
            }
            // These are the same conditions MemoPageCoverage.canReorder checks, raised here as
            // errors.
            require(query.sort == MemoSort.MANUAL && query.search.isEmpty()) {
                "Use Manual sort and clear search to reorder memos."
            }
            val memoId = memo.getString("id").also(::requireMemoId)
            beforeId?.let { require(it.also(::requireMemoId) != memoId) }
            val revision = memo.getInt("revision").also { require(it > 0) }
            return MemoMutation(
                id = memoId,
                revision = revision,
                path = "/api/memos/order",
                body = JSONObject()
                    .put("id", memoId)
                    .put("revision", revision)
                    .put("before_id", beforeId ?: JSONObject.NULL),
            )
        }
    }
}
