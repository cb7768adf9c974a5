/*
 * Keeps at most one item draft as JSON under one local key, with an empty string meaning none;
 * clear wipes it only if the stored draft still equals the given one.
 */
package art.lazying.aimemo

import org.json.JSONObject

class MemoItemDraftStore(
    private val values: MemoLocalValues,
) {
    private val key = "checklist_item_draft"

    fun read(): MemoItemDraft? =
        values.get(key)?.takeIf { it.isNotEmpty() }?.let {
            MemoItemDraft.from(JSONObject(it))
        }

    fun save(draft: MemoItemDraft) {
        check(values.commit(mapOf(key to draft.json().toString()))) {
            "Could not keep this draft on this device. Check storage and try again."
        }
    }

    fun clear(expected: MemoItemDraft): Boolean {
        if (read() != expected) {
            return false
        }
        check(values.commit(mapOf(key to ""))) {
            "Could not clear the saved draft. Review the checklist before saving again."
        }
        return true
    }
}
