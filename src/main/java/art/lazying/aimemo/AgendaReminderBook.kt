/*
 * Tracks reminder state on the device for one active owner: which owners have reminders enabled,
 * the scheduled reminder records and a generation counter. Every change is written as JSON through
 * ReminderPersistence and mirrored to ReminderAlarms. Callers take a ReminderTicket holding the
 * current owner and generation. Mutating calls reject or ignore a ticket whose values no longer
 * match, so a ticket taken before an owner switch, an enable toggle or a removal cannot act on the
 * newer state. schedule and reconcile arm alarms for open memos that are due in the future,
 * restore re-arms alarms, and consume hands back a reminder that has fired.
 */
package art.lazying.aimemo

internal class AgendaReminderBook(
    private val persistence: ReminderPersistence,
    private val alarms: ReminderAlarms,
    private val notificationsAllowed: () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The state is read once, at construction; if reading or parsing fails, the book starts from
    // an empty ReminderState().
    var state: ReminderState = runCatching { ReminderState.from(persistence.read()) }.getOrDefault(
        ReminderState(),
    )
        private set

    private fun save(next: ReminderState) {
        // The write happens before the assignment, so if it throws, the in-memory state is left
        // unchanged unless the caller assigns it itself.
        persistence.write(next.json())
        state = next
    }

    fun ticket(owner: String) = ReminderTicket(owner, state.generation)

    fun accepts(ticket: ReminderTicket) =
        state.owner == ticket.owner && state.generation == ticket.generation

    fun enabled(owner: String) = state.owner == owner && state.enabled.contains(owner)

    // Returns an empty list for any owner that is not the active one, even if that owner's records
    // are still in state.
    fun records(owner: String) = state.records.filter { it.owner == owner && state.owner == owner }

    // Switching owner cancels every alarm, clears all records and bumps the generation, so older
    // tickets stop being accepted. Passing the current owner does nothing.
    fun activate(owner: String?) {
        if (state.owner == owner) return
        val next =
            state.copy(owner = owner, generation = state.generation + 1, records = emptyList())
        state.records.forEach(alarms::cancel)
        try {
            save(next)
        } finally {
            // Assigned in finally so memory matches the cancelled alarms even when the write
            // throws; the exception still propagates.
            state = next
        }
    }

    fun setEnabled(ticket: ReminderTicket, enabled: Boolean) {
        if (!accepts(ticket)) throw IllegalStateException("Your account changed. Try again.")
        if (enabled) {
            if (!notificationsAllowed()) throw IllegalStateException("Allow notifications in Android settings first.")
            // Enabling also bumps the generation, so tickets taken before the toggle are refused.
            save(state.copy(generation = state.generation + 1, enabled = state.enabled + ticket.owner))
        } else {
            records(ticket.owner).forEach(alarms::cancel)
            val next =
                state.copy(
                    generation = state.generation + 1,
                    enabled = state.enabled - ticket.owner,
                    records = state.records.filterNot { it.owner == ticket.owner },
                )
            try {
                save(next)
            } finally {
                state = next
            }
        }
    }

    fun schedule(ticket: ReminderTicket, memo: AgendaMemo) {
        if (!accepts(ticket) || !enabled(ticket.owner))
            throw IllegalStateException("Enable AiMemo reminders first.")
        if (!notificationsAllowed())
            throw IllegalStateException("Allow notifications in Android settings first.")
        val due =
            memo.due
                ?: throw IllegalArgumentException("Choose an open memo with a future date and time.")
        if (!memo.openAgenda || due <= now())
            throw IllegalArgumentException("Choose an open memo with a future date and time.")
        val reminder =
            LocalReminder(ticket.owner, memo.id, memo.title, due, memo.revision)
        val existing = records(ticket.owner).firstOrNull { it.memoId == memo.id }
        // A stored reminder at revision 3 and a memo at revision 2 fails here; an equal revision
        // with a new due time passes.
        if (existing != null && memo.revision < existing.revision)
            throw IllegalStateException("This memo changed. Refresh and try again.")
        // Nothing changes when the stored reminder equals the new one.
        if (existing == reminder) return
        // The 100-record cap applies only to a memo that has no stored reminder, so replacing an
        // existing one still works at the cap.
        if (existing == null && records(ticket.owner).size >= 100)
            throw IllegalStateException(
                "This device already has 100 reminders. Remove one before adding another."
            )
        val records = state.records.filterNot { it.key == reminder.key }
        try {
            alarms.schedule(reminder)
            save(state.copy(records = records + reminder))
        } catch (error: Exception) {
            // On failure, the alarm is cancelled and any record with this key is dropped. The
            // rollback is kept in memory even if the write fails, and the original error is
            // rethrown.
            alarms.cancel(reminder)
            val rollback = state.copy(records = records)
            runCatching { save(rollback) }
            state = rollback
            throw error
        }
    }

    fun remove(ticket: ReminderTicket, memoId: String) {
        if (!accepts(ticket)) return
        records(ticket.owner).filter { it.memoId == memoId }.forEach(alarms::cancel)
        val next =
            state.copy(
                generation = state.generation + 1,
                records = state.records.filterNot { it.owner == ticket.owner && it.memoId == memoId },
            )
        try {
            save(next)
        } finally {
            state = next
        }
    }

    fun tryRemove(ticket: ReminderTicket, memoId: String) = runCatching { remove(ticket, memoId) }

    // Only memos that already have a stored reminder are touched. A closed or undated memo is
    // removed. A moved due time already in the past is removed. Any future due time is
    // rescheduled. An unchanged due time that is already past keeps its record, so consume can
    // still match it.
    fun reconcile(ticket: ReminderTicket, memo: AgendaMemo) {
        if (!accepts(ticket)) return
        val stored =
            records(ticket.owner).firstOrNull { it.memoId == memo.id } ?: return
        if (memo.revision < stored.revision) return
        val due = memo.due
        if (!memo.openAgenda || due == null) remove(ticket, memo.id)
        else if (due != stored.due && due <= now()) remove(ticket, memo.id)
        else if (due > now()) schedule(ticket, memo)
    }

    // If notifications are no longer allowed, reminders are turned off for the owner. Otherwise
    // each record is re-armed or dropped. After a reboot, a reminder due 30 minutes ago is
    // re-armed, while one due two hours ago falls outside the one-hour grace and is removed.
    // Outside a reboot, past reminders are skipped. Every record of an owner who is not enabled is
    // removed.
    fun restore(afterReboot: Boolean = false) {
        val owner = state.owner ?: return
        if (!notificationsAllowed()) {
            setEnabled(ticket(owner), false)
            return
        }
        // The list is taken once before the loop, so remove calls inside it do not change what is
        // iterated.
        records(owner).forEach { reminder ->
            if (enabled(owner) &&
                (!afterReboot || reminder.due >= now() - AGENDA_BOOT_OVERDUE_GRACE_MS)
            ) {
                // Past reminders are kept untouched unless the device has just rebooted.
                if (reminder.due <= now() && !afterReboot) return@forEach
                try {
                    alarms.schedule(reminder)
                } catch (error: Exception) {
                    remove(ticket(owner), reminder.memoId)
                }
            } else {
                remove(ticket(owner), reminder.memoId)
            }
        }
    }

    // Returns the reminder only when owner, memo id, due time and revision all match and the due
    // time has arrived. Its record is dropped without cancelling the alarm or bumping the
    // generation.
    fun consume(owner: String, id: String, due: Long, revision: Int): LocalReminder? {
        if (!enabled(owner) || !notificationsAllowed()) return null
        val reminder =
            records(owner).firstOrNull {
                it.memoId == id && it.due == due && it.revision == revision
            } ?: return null
        if (now() < due) return null
        save(state.copy(records = state.records.filterNot { it.key == reminder.key }))
        return reminder
    }
}
