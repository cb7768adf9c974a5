/*
 * Holds an unsaved checklist item edit together with a JSON snapshot of the memo it was made
 * against. begin starts one, mutation builds an add or update request but refuses while
 * needsReview is set, and reviewed rebases onto a newer memo and clears that flag. json and from
 * use the same field names to round-trip through storage.
 */
package art.lazying.aimemo

import java.util.UUID

import org.json.JSONObject

data class MemoItemDraft(
    val id: String,
    val memoJson: String,
    val itemId: String?,
    val text: String,
    val needsReview: Boolean = false,
) {
    /**
     * Parsed anew on every access, so edits to the returned object are not kept.
     */
    val memo: JSONObject
        get() = JSONObject(memoJson)

    fun mutation(): MemoMutation {
        check(!needsReview) { "Review the latest checklist before saving." }
        val item =
            JSONObject()
                .put("operation", if (itemId == null) "add" else "update")
                .put("text", text)
        itemId?.let { item.put("item_id", it) }
        return MemoMutation.items(memo, item)
    }

    fun reviewed(latest: JSONObject): MemoItemDraft {
        // Same memo and no older revision: a latest revision of 4 against a draft at 5 fails.
        require(
            latest.getString("id") == memo.getString("id") &&
                latest.getInt("revision") >= memo.getInt("revision"),
        )
        // An edit of an item missing from the latest memo is rejected.
        itemId?.let { id ->
            require(memoItems(latest).any { it.getString("id") == id }) {
                "This item was removed. Your draft is still kept."
            }
        }
        return copy(memoJson = latest.toString(), needsReview = false)
    }

    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("memo", memo)
            .put("item_id", itemId ?: JSONObject.NULL)
            .put("text", text)
            .put("needs_review", needsReview)

    companion object {
        fun begin(
            memo: JSONObject,
            item: JSONObject?,
        ): MemoItemDraft =
            MemoItemDraft(
                id = UUID.randomUUID().toString(),
                memoJson = memo.toString(),
                itemId = item?.getString("id"),
                text = item?.optString("text").orEmpty(),
            )

        fun from(value: JSONObject): MemoItemDraft =
            MemoItemDraft(
                id = value.getString("id"),
                memoJson = value.getJSONObject("memo").toString(),
                itemId = if (value.isNull("item_id")) null else value.getString("item_id"),
                text = value.getString("text"),
                needsReview = value.optBoolean("needs_review"),
            )
    }
}
