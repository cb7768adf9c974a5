/*
 * Drives the agenda's reminder and calendar actions for one owner session and exposes Compose
 * state that the UI reads for busy items, notices and prompts. Each action first takes a
 * ReminderTicket from the device's book and checks it with valid, which also requires this object
 * to be open and the device session to still match owner and token. Actions that need fresh data
 * fetch the memo through MemoApi on loadScope and recheck the ticket after the await. Only then do
 * they reconcile, schedule or open the calendar. close makes every later check fail, and syncKnown
 * walks stored reminders to reconcile or clean them up.
 */
package art.lazying.aimemo

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

internal class AgendaActions(
    val owner: String,
    private val token: String,
    val device: AgendaDeviceIntegrations,
    private val context: Context,
    private val scope: CoroutineScope,
    private val lifecycle: Lifecycle,
) {
    private val api = MemoApi(context, token)
    /**
     * Cleared only by close; valid and the error path of currentAction read it, so results that
     * arrive after close are dropped.
     */
    var active = true
    // Its own child scope, so cancelling it leaves the shared scope of later sessions alive.
    val loadScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    /**
     * Memo ids with a fetch in flight; currentAction adds the id before launching and removes it
     * in finally, so a second tap on the same id is ignored until the first finishes.
     */
    var busy by mutableStateOf(emptySet<String>())
        private set
    var notice by mutableStateOf("")
    /**
     * Memo id the current notice belongs to, or null for a general notice; tell always sets it
     * together with notice.
     */
    var noticeId by mutableStateOf<String?>(null)
    var syncWarning by mutableStateOf("")
    var enablePrompt by mutableStateOf(false)
    var removePrompt by mutableStateOf<String?>(null)
    var calendarPrompt by mutableStateOf<String?>(null)
    /**
     * Item to attach notification notices to: set when scheduling is blocked by disabled
     * reminders, reset by requestEnable, and used by setEnabled once enabling succeeds.
     */
    var notificationNoticeId: String? = null

    /**
     * True only while this object is open, the book still accepts the ticket and the device
     * session is still this owner and token; callers take a ticket before work and recheck it
     * afterwards.
     */
    fun valid(ticket: ReminderTicket): Boolean =
        active && device.book.accepts(ticket) && device.isSession(owner, token)

    fun close() { active = false; api.close() }
    fun ticket(): ReminderTicket = device.book.ticket(owner)
    fun tell(id: String?, text: String) { noticeId = id; notice = text }

    /**
     * Callers may pass a ticket taken earlier, so a settings change in between turns this call
     * into a no-op.
     */
    fun setEnabled(value: Boolean, expected: ReminderTicket = ticket()) {
        if (!valid(expected)) return
        try {
            device.setEnabled(expected, value)
            // When enabling, the notice goes to the item that triggered the prompt, if any;
            // disabling posts a general notice.
            val enabledContext = if (value) notificationNoticeId else null
            tell(
                enabledContext,
                if (value) "Reminders enabled. Tap Remind me to schedule this item on this device."
                else "Local reminders canceled. Calendar copies are unchanged.",
            )
        } catch (error: Exception) {
            tell(null, error.message ?: "Could not change reminder settings.")
        }
    }

    /**
     * Clears any item context first, so a direct enable posts a general notice; without
     * notification permission it raises enablePrompt for the UI instead.
     */
    fun requestEnable() {
        notificationNoticeId = null
        val expected = ticket()
        if (!valid(expected)) return
        if (device.notificationsAllowed()) {
            device.ensureChannel()
            setEnabled(true)
            return
        }
        enablePrompt = true
    }

    fun notificationSettings() {
        val expected = ticket()
        if (!valid(expected)) return
        device.ensureChannel()
        // startActivity can throw when no activity handles the intent; runCatching turns that into
        // a notice.
        runCatching {
            context.startActivity(device.settingsIntent())
            tell(
                notificationNoticeId,
                "Allow notifications in Android settings, then return to enable AiMemo reminders and choose an item.",
            )
        }
            .onFailure {
                tell(notificationNoticeId, "Could not open Android notification settings.")
            }
    }

    fun removeReminder(id: String) {
        val expected = ticket()
        if (!valid(expected)) return
        try {
            device.remove(expected, id)
            tell(id, "Reminder removed from this device. The memo is unchanged.")
        } catch (error: Exception) {
            tell(id, error.message ?: "Could not remove the local reminder. Try again.")
        }
    }

    fun remind(id: String) {
        if (!valid(ticket())) return
        // An item that is already scheduled raises removePrompt instead of being scheduled again.
        if (device.scheduled(owner, id)) removePrompt = id else currentAction(id, calendar = false)
    }

    fun calendar(id: String) {
        if (!valid(ticket())) return
        // An item already opened in Calendar asks first through calendarPrompt; openCalendar then
        // skips this check.
        if (device.calendarOpened(owner, id)) calendarPrompt = id else currentAction(id, calendar = true)
    }

    fun openCalendar(id: String) {
        calendarPrompt = null
        currentAction(id, calendar = true)
    }

    fun currentAction(id: String, calendar: Boolean) {
        // Ignores repeated taps on an in-flight item and any call while the lifecycle is below
        // RESUMED, since the result may start an activity.
        if (id in busy || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val expected = ticket()
        if (!valid(expected)) return
        busy += id
        tell(id, "Checking the current memo...")
        loadScope.launch {
            try {
                val memo = AgendaMemo.from(api.currentMemo(id))
                // Stops here if the job was cancelled while the network call was pending.
                coroutineContext.ensureActive()
                // The session or screen may have changed during the fetch; the result is then
                // dropped without a notice.
                if (!valid(expected) || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                // A memo that is no longer open and dated is reconciled first so its local
                // reminder is updated, then the error below becomes the notice.
                if (!memo.openAgenda) device.reconcile(expected, memo)
                if (!memo.openAgenda) error("This memo is no longer open and dated. Review it in Agenda.")
                // Reconciling can change the book, so the ticket is checked again before acting.
                if (!valid(expected)) error("Reminder settings changed. Try again.")
                if (calendar) {
                    device.openCalendar(context, expected, memo)
                    tell(
                        id,
                        "Opened in Calendar. Save there to keep it; AiMemo cannot verify whether it was saved. Suggested duration: 1 hour; adjust in Calendar.",
                    )
                } else {
                    val due = memo.due
                    // Example: a memo due one minute ago, or with no due time, fails here and its
                    // message becomes the notice in the catch below.
                    require(due != null && due > System.currentTimeMillis()) {
                        "Choose a future date and time before adding a reminder."
                    }
                    // Scheduling needs both the stored enable flag and the system permission;
                    // otherwise the item is remembered in notificationNoticeId and the enable
                    // prompt opens.
                    if (device.book.enabled(owner) && device.notificationsAllowed()) {
                        device.schedule(expected, memo)
                        tell(
                            id,
                            "Reminder scheduled on this device. Android may deliver it late due to battery restrictions.",
                        )
                    } else {
                        notificationNoticeId = id
                        enablePrompt = true
                        tell(id, "Enable reminders, then tap Remind me to schedule this item.")
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation still propagates and shows no notice.
                throw error
            } catch (error: Exception) {
                // Errors that arrive after close or a session change are dropped.
                if (!active || !device.isSession(owner, token)) return@launch
                // A 404 means the memo is gone, so its local reminder is removed; a failed removal
                // gets its own notice.
                if (error is MemoApiException && error.code == 404) {
                    if (valid(expected) && device.tryRemove(expected, id).isFailure) {
                        tell(
                            id,
                            "This memo is unavailable. Local reminder cleanup could not be confirmed. Check device storage and retry.",
                        )
                    } else {
                        tell(id, "This memo is no longer available. No item was added.")
                    }
                }
                else tell(
                    id,
                    when (error) {
                        is ActivityNotFoundException -> "No Calendar app is available on this device."
                        else -> error.message ?: "Could not check the current memo. Nothing was added; try again."
                    },
                )
            } finally {
                // Runs on success, failure, cancellation and early return alike, so the id is
                // always freed.
                busy -= id
            }
        }
    }

    /**
     * Applies a memo received elsewhere to its local reminder; a failure only posts a notice for
     * that memo id, since the memo itself is saved.
     */
    fun reconcile(memo: JSONObject) {
        val expected = ticket()
        if (!valid(expected)) return
        try {
            device.reconcile(expected, AgendaMemo.from(memo))
        } catch (_: Exception) {
            tell(
                memo.optString("id"),
                "The memo is saved, but its local reminder could not be updated. Review the reminder.",
            )
        }
    }

    /**
     * Takes a fresh ticket for each stored reminder and stops at the first invalid ticket; a 404
     * removes that reminder and moves on, setting syncWarning if removal fails.
     */
    suspend fun syncKnown() {
        for (reminder in device.book.records(owner)) {
            val expected = ticket(); if (!valid(expected)) return
            try {
                val memo = AgendaMemo.from(api.currentMemo(reminder.memoId))
                coroutineContext.ensureActive()
                if (valid(expected)) device.reconcile(expected, memo)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!valid(expected)) return
                if (error is MemoApiException && error.code == 404) {
                    if (device.tryRemove(expected, reminder.memoId).isFailure) {
                        syncWarning =
                            "An unavailable memo's local reminder cleanup could not be confirmed. Check device storage and reminder settings."
                    }
                    continue
                }
                // Any other failure ends the whole pass and leaves the remaining reminders
                // unchecked.
                return
            }
        }
    }
}
