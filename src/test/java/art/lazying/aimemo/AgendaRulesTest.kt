/*
 * Unit-tests the agenda reminder book against in-memory fakes: persistence is one nullable string
 * field, alarms are a set of record keys, and the notification permission and the clock are
 * mutable fields read through lambdas. Each test first enables reminders for an owner, then drives
 * schedule, remove, reconcile, consume and restore through tickets. It checks the refusal
 * messages, the stored records and the armed keys. Because `now` and `allowed` are read at each
 * call, a test can move time or revoke the permission midway and the next book call sees the
 * change.
 */
package art.lazying.aimemo

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgendaRulesTest {
    /**
     * Fake clock in milliseconds; the book reads it through the lambda on every call, so tests
     * advance time by plain assignment.
     */
    private var now = 1_000_000L
    /**
     * Read as whether notifications are allowed; setting it false makes scheduling refuse and
     * makes restore turn reminders off.
     */
    private var allowed = true
    /**
     * The book's whole persisted state as one string; the restore test parses it back with
     * ReminderState.from and compares it with book.state.
     */
    private var stored: String? = null
    /**
     * Keys of live alarms: schedule adds and cancel removes, so the set's size counts armed
     * reminders, and keys take the form owner/memoId.
     */
    private val armed = mutableSetOf<String>()
    private val book = AgendaReminderBook(
        object : ReminderPersistence {
            override fun read() = stored
            override fun write(value: String?) { stored = value }
        },
        object : ReminderAlarms {
            override fun schedule(record: LocalReminder) { armed += record.key }
            override fun cancel(record: LocalReminder) { armed -= record.key }
        },
        { allowed },
        { now },
    )

    /**
     * Defaults to a memo due one minute after the fake time, with a random id so repeated calls
     * give distinct memos.
     */
    private fun memo(due: Long? = now + 60_000, revision: Int = 1, open: Boolean = true, id: String = UUID.randomUUID().toString()) =
        AgendaMemo(id, "Title", due, revision, open)

    /**
     * Activates the owner and enables reminders, then returns a ticket taken after enabling, which
     * is the one later calls use.
     */
    private fun enabled(owner: String = "ada"): ReminderTicket {
        book.activate(owner)
        book.setEnabled(book.ticket(owner), true)
        return book.ticket(owner)
    }

    /**
     * Returns the message of whatever the block threw, or null when it completed.
     */
    private fun refused(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun ticketsHoldOnlyForTheirGeneration() {
        val old = enabled()
        val dentist = memo()
        book.schedule(old, dentist)
        book.remove(old, dentist.id)
        // Removing bumps the generation, so the earlier ticket is refused.
        assertFalse(book.accepts(old))
        assertEquals("Enable AiMemo reminders first.", refused { book.schedule(old, memo()) })
        // Activating another owner turns the first owner's reminders off and clears their records,
        // and enabling with a fresh ticket for the first owner is refused with the account-changed
        // message.
        book.activate("bob")
        assertFalse(book.enabled("ada"))
        assertTrue(book.records("ada").isEmpty())
        assertEquals("Your account changed. Try again.", refused { book.setEnabled(book.ticket("ada"), true) })
    }

    @Test
    fun schedulingRulesAndTheHundredLimit() {
        val ticket = enabled()
        assertEquals("Choose an open memo with a future date and time.", refused { book.schedule(ticket, memo(due = now - 1)) })
        assertEquals("Choose an open memo with a future date and time.", refused { book.schedule(ticket, memo(open = false)) })
        // Stored at revision 3, so a later schedule carrying revision 2 is refused as stale.
        val changed = memo(revision = 3)
        book.schedule(ticket, changed)
        assertEquals("This memo changed. Refresh and try again.", refused { book.schedule(ticket, changed.copy(revision = 2)) })
        // 1 + 99 = 100 records, the device limit, so the next new memo is refused; rescheduling
        // the already stored memo still succeeds and the armed count stays 100, because an update
        // replaces its record.
        repeat(99) { book.schedule(ticket, memo()) }
        assertEquals(100, book.records("ada").size)
        assertEquals("This device already has 100 reminders. Remove one before adding another.", refused { book.schedule(ticket, memo()) })
        book.schedule(ticket, changed.copy(due = now + 120_000))
        assertEquals(100, armed.size)
        allowed = false
        assertEquals("Allow notifications in Android settings first.", refused { book.schedule(ticket, memo()) })
    }

    @Test
    fun reconcileFollowsTheMemo() {
        val ticket = enabled()
        val dentist = memo()
        book.schedule(ticket, dentist)
        // A higher revision moves the due time; the next reconcile carries revision 1, older than
        // the stored 2, so its closed state is ignored and the record stays.
        book.reconcile(ticket, dentist.copy(due = now + 90_000, revision = 2))
        assertEquals(now + 90_000, book.records("ada").single().due)
        book.reconcile(ticket, dentist.copy(revision = 1, openAgenda = false))
        assertEquals(1, book.records("ada").size)
        // At revision 3 the closed memo removes the record and cancels its alarm.
        book.reconcile(ticket, dentist.copy(revision = 3, openAgenda = false))
        assertTrue(book.records("ada").isEmpty())
        assertTrue(armed.isEmpty())
    }

    @Test
    fun aReminderIsConsumedOnceWhenDue() {
        val ticket = enabled()
        val dentist = memo()
        book.schedule(ticket, dentist)
        // Before the due time consume returns null; at the due time a mismatched last argument
        // also returns null, the matching one returns the record, and a repeat returns null, so
        // each reminder fires once.
        assertNull(book.consume("ada", dentist.id, dentist.due!!, 1))
        now = dentist.due!!
        assertNull(book.consume("ada", dentist.id, dentist.due!!, 2))
        assertEquals(dentist.id, book.consume("ada", dentist.id, dentist.due!!, 1)?.memoId)
        assertNull(book.consume("ada", dentist.id, dentist.due!!, 1))
    }

    @Test
    fun restoreReArmsAndDropsWhatIsOverdue() {
        val ticket = enabled()
        val soon = memo(due = now + 1_000)
        // `soon` falls due one second ahead and `later` ten grace periods ahead; after the clock
        // moves two grace periods, `soon` is overdue past the grace and `later` is still ahead, so
        // only `later` is re-armed and kept.
        val later = memo(due = now + 10 * AGENDA_BOOT_OVERDUE_GRACE_MS)
        book.schedule(ticket, soon)
        book.schedule(ticket, later)
        // Clearing the fake alarms leaves only what restore itself arms.
        armed.clear()
        now += 2 * AGENDA_BOOT_OVERDUE_GRACE_MS
        book.restore(afterReboot = true)
        assertEquals(setOf("ada/${later.id}"), armed)
        assertEquals(listOf(later.id), book.records("ada").map { it.memoId })
        // A stored state is read back by a new book.
        assertEquals(book.state, ReminderState.from(stored))
        // With notifications no longer allowed, restore disables the owner and cancels every
        // alarm.
        allowed = false
        book.restore()
        assertFalse(book.enabled("ada"))
        assertTrue(armed.isEmpty())
    }

    @Test
    fun duesAndTheAgendaHint() {
        // Offsets convert to UTC: 02:00 at +01:00 is 01:00 UTC, 3,600,000 ms; a time without an
        // offset and null both give null.
        assertEquals(0L, agendaDueMillis("1970-01-01T00:00:00Z"))
        assertEquals(3_600_000L, agendaDueMillis("1970-01-01T02:00:00+01:00"))
        assertNull(agendaDueMillis("2030-01-01T10:00:00"))
        assertNull(agendaDueMillis(null))
        // The hint needs status open and a non-null due_at; changing either one clears it.
        val memo = JSONObject().put("id", UUID.randomUUID().toString()).put("status", "open").put("due_at", "2030-01-01T10:00:00Z")
        assertTrue(isDatedAgendaHint(memo))
        assertFalse(isDatedAgendaHint(JSONObject(memo.toString()).put("status", "done")))
        assertFalse(isDatedAgendaHint(JSONObject(memo.toString()).put("due_at", JSONObject.NULL)))
        assertEquals(null, AgendaMemo.from(JSONObject(memo.toString()).put("due_at", JSONObject.NULL)).due)
        assertTrue(ownsAgendaNotification(AGENDA_NOTIFICATION_CHANNEL))
        // The description is the content, a blank line, then each item as a checkbox line whose
        // later lines are indented two spaces, so the completed item "x\ny" becomes "- [x] x" then
        // "  y".
        val items = JSONObject(memo.toString()).put("content", "Bring card")
            .put("items", org.json.JSONArray().put(JSONObject().put("text", "x\ny").put("completed", true)))
        assertEquals("Bring card\n\n- [x] x\n  y", agendaCalendarDescription(items))
    }
}
