/*
 * Drives the memo tabs against the stub backend. memos() signs in and creates memos, the tests act
 * on the screen, then they read the backend's stored memo JSON or request log. Raising a stored
 * memo's revision between opening an edit and saving it makes the save refused, which reaches the
 * conflict paths. Recreating the activity checks what survives a restart, such as the cached page
 * and the chosen sort.
 */
package art.lazying.aimemo

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import art.lazying.aimemo.stub.StubUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoBrowserTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    private lateinit var user: StubUser

    /**
     * Signs in first, so user is the only backend user; each memo's content is About followed by
     * its title.
     */
    private fun memos(vararg titles: String): List<JSONObject> {
        app.signedIn(stub.backend)
        user = stub.backend.users.single()
        return titles.map { stub.backend.memos.create(user, it, "About $it") }
    }

    /**
     * The first stored memo with that title; throws if there is none.
     */
    private fun stored(title: String) = stub.backend.memos.of(user).first { it.getString("title") == title }

    private fun openTab(tab: String, first: String) {
        app.click(tab)
        app.waitForText(first)
    }

    @Test
    fun memosComePageByPageAndTheCacheShowsFirst() {
        // Twenty-five titles padded to two digits, Memo 01 to Memo 25.
        memos(*Array(25) { "Memo %02d".format(it + 1) })
        // The first page ends at Memo 20, so Memo 21 is absent until Load more.
        openTab("Memos", "Memo 20")
        assertTrue(app.gone("Memo 21"))
        app.click("Load more")
        app.waitForText("Memo 25")
        // With the backend stopped, the recreated screen still shows Memo 25 from its cache beside
        // the connection error.
        stub.backend.stop()
        app.activityRule.scenario.recreate()
        openTab("Memos", "Memo 25")
        app.waitForText("Cannot connect to AiMemo. Check your connection, then refresh.")
    }

    @Test
    fun searchAndASortThatIsSavedForNextTime() {
        memos("Banana", "Apple", "Cherry")
        openTab("Memos", "Cherry")
        // Of the three titles only Banana contains an.
        app.type("Search memos", "an")
        app.waitUntil { app.gone("Cherry") }
        app.waitForText("Banana")
        // Clearing the search text brings every memo back.
        app.onAllNodesWithText("an")[0].performTextClearance()
        app.waitForText("Cherry")
        app.clickDescription("Memo sort: Manual")
        app.click("Title")
        // The latest request must carry sort=title.
        app.waitUntil { stub.backend.log.last().endsWith("sort=title") }
        // Clearing the log means the check after recreate sees only new requests, proving the
        // saved sort is used again.
        stub.backend.log.clear()
        app.activityRule.scenario.recreate()
        app.click("Memos")
        app.clickDescription("Memo sort: Title")
        app.waitUntil { stub.backend.log.any { it.startsWith("GET /api/memos?") && it.endsWith("sort=title") } }
    }

    @Test
    fun historyAndBack() {
        memos("Open one", "Done one")
        // Marking it done on the backend moves it out of the open list into History.
        stored("Done one").put("status", "done")
        openTab("Memos", "Open one")
        assertTrue(app.gone("Done one"))
        app.click("History")
        app.waitForText("Done one")
        app.waitForText("Memo history")
        app.clickDescription("Back to Memos")
        app.waitUntil { app.gone("Done one") }
    }

    @Test
    fun completeArchiveAndRestoreWithUndo() {
        memos("Task")
        openTab("Memos", "Task")
        app.clickDescription("Options for Task")
        app.click("Complete")
        app.waitForText("Memo completed.")
        assertEquals("done", stored("Task").getString("status"))
        app.click("Undo")
        app.waitForText("Memo restored to open.")
        app.waitForText("Task")
        assertEquals("open", stored("Task").getString("status"))

        // Dragging left by 400 px from the centre reveals the Archive action.
        app.onAllNodesWithText("Task")[0].performTouchInput { swipeLeft(centerX, centerX - 400f) }
        app.click("Archive")
        app.waitForText("Memo archived.")
        // Archived memos are listed under History, where they can be restored.
        app.click("History")
        app.clickDescription("Options for Task")
        app.click("Restore to open")
        app.waitForText("Memo restored to open.")
        assertEquals("open", stored("Task").getString("status"))
    }

    @Test
    fun aSwipedCardSettlesFromWhereItIsLetGo() {
        memos("Task")
        openTab("Memos", "Task")
        val card = app.onAllNodesWithText("Task")[0]
        val rest = card.getUnclippedBoundsInRoot().left
        // True while the card sits more than 60 dp left of where it rested.
        val letGo = { rest - card.getUnclippedBoundsInRoot().left > 60.dp }
        // Two 45 px moves drag the card left; the wait confirms it passed 60 dp before release.
        card.performTouchInput { down(center); moveBy(Offset(-45f, 0f)); moveBy(Offset(-45f, 0f)) }
        app.waitUntil { letGo() }
        // With the clock stopped, each frame after release can be checked; the card must stay past
        // 60 dp for four frames instead of jumping back to rest.
        app.mainClock.autoAdvance = false
        card.performTouchInput { up() }
        repeat(4) {
            app.mainClock.advanceTimeByFrame()
            assertTrue(letGo())
        }
    }

    @Test
    fun reorderWithMoveDown() {
        memos("First", "Second", "Third")
        openTab("Memos", "Third")
        app.clickDescription("Memo sort: Manual")
        // Reorder is offered from the sort menu while the sort is Manual.
        app.click("Reorder")
        app.clickDescription("Options for First")
        app.click("Move down")
        // Moving First down places it after Second in the backend's order.
        app.waitUntil { stub.backend.memos.of(user).map { it.getString("title") } == listOf("Second", "First", "Third") }
    }

    @Test
    fun checklistItems() {
        memos("Shopping")
        openTab("Memos", "Shopping")
        app.clickDescription("Options for Shopping")
        app.click("Checklist")
        app.click("Add item")
        app.type("Your item text", "Milk")
        app.click("Save")
        app.waitForText("Milk")
        app.click("Add item")
        app.type("Your item text", "Eggs")
        app.click("Save")
        app.waitForText("Eggs")

        app.clickDescription("Complete Milk")
        // memoItems reads the stored checklist; completing Milk marks its first item.
        app.waitUntil { memoItems(stored("Shopping")).first().getBoolean("completed") }
        app.clickDescription("Options for Eggs")
        app.click("Move up")
        // Moving Eggs up makes it the first item.
        app.waitUntil { memoItems(stored("Shopping")).first().getString("text") == "Eggs" }
        app.clickDescription("Options for Milk")
        app.click("Delete")
        app.waitUntil { memoItems(stored("Shopping")).size == 1 }

        // An unfinished edit is kept on the device until it is discarded.
        app.click("Add item")
        app.type("Your item text", "Bread")
        app.click("Close")
        // New memo reopens the kept draft, still holding Bread.
        app.click("New memo")
        app.waitForText("Bread")
        app.click("Discard draft")
        app.waitUntil { app.gone("Bread") }
        // Discarding leaves the one saved item untouched.
        assertEquals(1, memoItems(stored("Shopping")).size)
    }

    @Test
    fun reviewLatestBeforeSavingAnItemAgain() {
        memos("Shopping")
        openTab("Memos", "Shopping")
        app.clickDescription("Options for Shopping")
        app.click("Checklist")
        app.click("Add item")
        app.type("Your item text", "Tea")
        // The memo changes elsewhere, so the save is refused and the draft waits for a review.
        stored("Shopping").put("revision", 5)
        app.click("Save")
        app.waitForText("Could not confirm this edit. Your text is kept. Review latest before saving again.")
        app.click("Review latest")
        // Taking the reviewed version brings the draft's revision up to date, so the next save is
        // accepted.
        app.click("Use reviewed version")
        app.click("Save")
        app.waitUntil { memoItems(stored("Shopping")).any { it.getString("text") == "Tea" } }
    }

    @Test
    fun createAndEditAMemoAndAStaleEdit() {
        memos("Old title")
        openTab("Memos", "Old title")
        app.click("Add memo")
        app.type("Title", "Fresh")
        app.type("Content", "Made here")
        app.click("Task")
        app.click("Save")
        // The title field shows "Fresh" too, so this waits for the saved memo's card.
        app.waitUntil { app.onAllNodes(hasContentDescription("Options for Fresh")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("task", stored("Fresh").getString("kind"))

        app.clickDescription("Options for Old title")
        app.click("Edit")
        // The due date is typed as ISO8601 and must be stored exactly as typed.
        app.type("Due date (ISO8601 or empty)", "2030-01-02T09:00:00Z")
        app.click("Save")
        app.waitUntil { stored("Old title").optString("due_at") == "2030-01-02T09:00:00Z" }

        app.clickDescription("Options for Fresh")
        app.click("Edit")
        // Raising the revision after the editor opened makes this save stale.
        stored("Fresh").put("revision", 9)
        app.click("Save")
        app.waitForText("This memo changed elsewhere. Your edit is still here; close and reopen the latest version before saving.")
    }

    @Test
    fun agendaListsOpenDatedMemos() {
        memos("Undated", "Dated", "Dated but done")
        // Only an open memo with a due date belongs on the agenda; the undated and done ones are
        // left out.
        stored("Dated").put("due_at", "2030-05-01T10:00:00Z")
        stored("Dated but done").put("due_at", "2030-05-01T10:00:00Z").put("status", "done")
        openTab("Agenda", "Dated")
        assertTrue(app.gone("Undated"))
        assertTrue(app.gone("Dated but done"))
    }

    @Test
    fun copyExpandAndCollapse() {
        memos("Notes")
        openTab("Memos", "Notes")
        // Expanding and collapsing must leave the card's options reachable.
        app.click("Show more")
        app.click("Show less")
        app.clickDescription("Options for Notes")
        app.click("Copy")
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)
        // Copy gives the title, a blank line, then the content.
        assertEquals("Notes\n\nAbout Notes", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }
}
