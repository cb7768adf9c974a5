/*
 * Checks the memo request builders and client-side rules without the UI. MemoMutation,
 * MemoStatusChange and MemoQuery must build the right path and body from memo JSON, and throw when
 * the input breaks a rule. refused() passes only when its block throws. The test memo has a fixed
 * id, revision 3 and items with given ids, so paths and revisions can be compared exactly.
 */
package art.lazying.aimemo

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoRulesTest {
    private val id = UUID.randomUUID().toString()
    private val item = UUID.randomUUID().toString()
    private val other = UUID.randomUUID().toString()

    /**
     * Every memo built here has revision 3, which each mutation body must carry.
     */
    private fun memo(vararg items: String, options: JSONObject = JSONObject()) = JSONObject().put("id", id).put("revision", 3)
        .put("items", JSONArray(items.map { JSONObject().put("id", it).put("text", "x") }))
        .put("checklist_options", options)

    /**
     * Any exception counts, so these checks do not show which rule refused.
     */
    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun checklistChangesAndTheirRefusals() {
        // Text is trimmed, so two spaces, Milk and a space become Milk.
        val add = MemoMutation.items(memo(), JSONObject().put("operation", "add").put("text", "  Milk "))
        assertEquals("/api/memos/items?id=$id", add.path)
        assertEquals("Milk", add.body.getString("text"))
        assertEquals(3, add.body.getInt("revision"))
        assertEquals("remove", MemoMutation.items(memo(item), JSONObject().put("operation", "remove").put("item_id", item)).body.getString("operation"))
        assertEquals("title", MemoMutation.sort(memo(), MemoSort.TITLE).body.getString("sort"))
        assertTrue(MemoMutation.hideCompleted(memo(), true).body.getBoolean("hide_completed"))

        // An unknown operation name is refused.
        refused { MemoMutation.items(memo(item), JSONObject().put("operation", "delete").put("item_id", item)) }
        // Text that is blank after trimming is refused.
        refused { MemoMutation.items(memo(), JSONObject().put("operation", "add").put("text", " ")) }
        // 1001 characters is refused for length.
        refused { MemoMutation.items(memo(), JSONObject().put("operation", "add").put("text", "x".repeat(1001))) }
        // A memo already holding 200 items takes no more.
        refused { MemoMutation.items(memo(*Array(200) { UUID.randomUUID().toString() }), JSONObject().put("operation", "add").put("text", "x")) }
        // Removing an id the memo does not hold is refused.
        refused { MemoMutation.items(memo(), JSONObject().put("operation", "remove").put("item_id", item)) }
        // An add may not name an item_id that already exists.
        refused { MemoMutation.items(memo(item), JSONObject().put("operation", "add").put("text", "x").put("item_id", item)) }
        // With completed items hidden, a move to the end, before_id null, is refused.
        refused {
            MemoMutation.items(memo(item, other, options = JSONObject().put("hide_completed", true)),
                JSONObject().put("operation", "move").put("item_id", item).put("before_id", JSONObject.NULL))
        }
        // An item cannot move before itself.
        refused { MemoMutation.items(memo(item), JSONObject().put("operation", "move").put("item_id", item).put("before_id", item)) }
        // Options accept only known sort values.
        refused { MemoMutation.items(memo(), JSONObject().put("operation", "options").put("sort", "random")) }
    }

    @Test
    fun memoOrderAndItsRefusals() {
        val manual = MemoQuery(MemoScope.ACTIVE)
        // In a manual, unsearched query PARTIAL coverage allows placing before a named memo, but a
        // move to the end needs COMPLETE.
        val move = MemoMutation.order(memo(), other, manual, MemoPageCoverage.PARTIAL)
        assertEquals(other, move.body.getString("before_id"))
        assertTrue(MemoMutation.order(memo(), null, manual, MemoPageCoverage.COMPLETE).body.isNull("before_id"))
        refused { MemoMutation.order(memo(), null, manual, MemoPageCoverage.PARTIAL) }
        // UNKNOWN coverage, a title sort, a search or moving a memo before itself all refuse.
        refused { MemoMutation.order(memo(), other, manual, MemoPageCoverage.UNKNOWN) }
        refused { MemoMutation.order(memo(), other, manual.copy(sort = MemoSort.TITLE), MemoPageCoverage.COMPLETE) }
        refused { MemoMutation.order(memo(), other, manual.copy(search = "a"), MemoPageCoverage.COMPLETE) }
        refused { MemoMutation.order(memo(), id, manual, MemoPageCoverage.COMPLETE) }
        assertTrue(MemoPageCoverage.PARTIAL.canReorder(manual))
        assertFalse(MemoPageCoverage.UNKNOWN.canReorder(manual))
        // confirmed(true) gives PARTIAL coverage.
        assertEquals(MemoPageCoverage.PARTIAL, MemoPageCoverage.confirmed(true))
    }

    @Test
    fun statusChangeIsConfirmedOnlyByANewerRevision() {
        // The change is made against revision 3; a reply confirms it only with the same status and
        // a higher revision such as 4.
        val change = MemoStatusChange(id, "done", 3)
        assertEquals("/api/memos/status?id=$id", change.path)
        val saved = JSONObject().put("id", id).put("status", "done").put("revision", 4)
        assertEquals(saved, change.confirmed(JSONObject().put("memo", saved)))
        refused { change.confirmed(JSONObject().put("memo", JSONObject(saved.toString()).put("revision", 3))) }
        refused { change.confirmed(JSONObject().put("memo", JSONObject(saved.toString()).put("status", "open"))) }
        // An upper-case id, an unknown status or revision 0 are refused when the change is built.
        refused { MemoStatusChange(id.uppercase(), "done", 3) }
        refused { MemoStatusChange(id, "deleted", 3) }
        refused { MemoStatusChange(id, "done", 0) }
    }

    @Test
    fun queriesAndScopes() {
        // Scope, query, offset and sort go in that order, and the query is form-encoded, so a b&
        // becomes a+b%26.
        assertEquals("/api/memos?scope=history&q=a+b%26&offset=20&sort=title", MemoQuery(MemoScope.HISTORY, "a b&", MemoSort.TITLE).path(20))
        // A negative offset is refused.
        refused { MemoQuery(MemoScope.ALL).path(-1) }
        val open = JSONObject().put("id", id)
        val dated = JSONObject(open.toString()).put("due_at", "2030-01-01T00:00:00Z")
        val done = JSONObject().put("id", id).put("status", "done")
        // ACTIVE holds memos without a done status, AGENDA also needs due_at, and HISTORY holds
        // done ones.
        assertTrue(MemoScope.ACTIVE.contains(open))
        assertFalse(MemoScope.AGENDA.contains(open))
        assertTrue(MemoScope.AGENDA.contains(dated))
        assertTrue(MemoScope.HISTORY.contains(done))
        assertFalse(MemoScope.HISTORY.contains(open))
        // from accepts the enum's name.
        assertEquals(MemoSort.MANUAL, MemoSort.from("MANUAL"))
    }

    @Test
    fun movesAndDrops() {
        val ids = listOf("a", "b", "c")
        // Moving b up places it before a, and moving a down places it before c. Moving b down in
        // a, b, c gives a null target, meaning the end.
        assertEquals(MemoMove("b", "a"), adjacentMemoMove(ids, "b", -1))
        assertEquals(MemoMove("a", "c"), adjacentMemoMove(ids, "a", 1))
        assertEquals(MemoMove("b", null), adjacentMemoMove(ids, "b", 1))
        // With more pages unloaded the end is not known, so that move gives null, as do moving a
        // up and c down.
        assertNull(adjacentMemoMove(ids, "b", 1, hasMore = true))
        assertNull(adjacentMemoMove(ids, "a", -1))
        assertNull(adjacentMemoMove(ids, "c", 1))
        // Dropping a on c places it before c. A drop before b changes nothing and gives null, as
        // do an end drop with more pages and an unknown target.
        assertEquals(MemoMove("a", "c"), memoDrop(ids, "a", "c"))
        assertNull(memoDrop(ids, "a", "b"))
        assertNull(memoDrop(ids, "a", null, hasMore = true))
        assertNull(memoDrop(ids, "a", "x"))
    }

    @Test
    fun itemDraftReview() {
        // A draft flagged for review cannot build a mutation.
        val draft = MemoItemDraft.begin(memo(item), JSONObject().put("id", item).put("text", "old")).copy(text = "new", needsReview = true)
        refused { draft.mutation() }
        // Review against newer revision 5 clears the flag and the mutation carries 5; an older
        // revision or a memo without the item is refused.
        val reviewed = draft.reviewed(memo(item).put("revision", 5))
        assertFalse(reviewed.needsReview)
        assertEquals(5, reviewed.mutation().revision)
        refused { draft.reviewed(memo(item).put("revision", 2)) }
        refused { draft.reviewed(memo(other).put("revision", 5)) }
        // json and from must round-trip the draft exactly.
        assertEquals(draft, MemoItemDraft.from(draft.json()))
    }
}
