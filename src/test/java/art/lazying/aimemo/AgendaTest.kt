/*
 * Drives the real app under Robolectric against a stub backend, walking the agenda reminder flows
 * through the Compose UI and checking the shadow AlarmManager, NotificationManager and started
 * intents. JUnit applies rule order 0 around order 1, so the stub backend starts before the
 * activity launches and stops after it closes. Each test calls start, which signs in, records the
 * single stub user and creates memos due an hour ahead. Helpers then enable reminders under
 * Settings and tap Remind me on the Agenda screen, waiting on the confirmation texts.
 */
package art.lazying.aimemo

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import art.lazying.aimemo.stub.StubUser
import java.time.Instant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    /**
     * Set by start; dated reads it, so it must not be called before start.
     */
    private lateinit var user: StubUser
    /**
     * These getters resolve the shadow service on each access.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java))

    /**
     * Creates a memo for the user on the stub backend, with due_at as an ISO instant the given
     * milliseconds past the real clock, one hour by default.
     */
    private fun dated(title: String, dueInMillis: Long = 3_600_000): JSONObject =
        stub.backend.memos.create(user, title, "", Instant.ofEpochMilli(System.currentTimeMillis() + dueInMillis).toString())

    /**
     * Signs in first because user is read from the backend's users, and single() fails unless
     * exactly one user exists.
     */
    private fun start(vararg memos: String) {
        app.signedIn(stub.backend)
        user = stub.backend.users.single()
        memos.forEach { dated(it) }
    }

    /**
     * onNode fails if more than one toggleable node matches, so this relies on the screen showing
     * a single switch.
     */
    private fun toggleReminders() {
        app.waitUntil { app.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(isToggleable()).performClick()
    }

    /** Taps the nth "Remind me", once it can be tapped. */
    private fun remindMe(index: Int) {
        // Only enabled buttons match, so while a change is pending the wait holds until the button
        // re-enables; index counts enabled matches in list order.
        val button = hasText("Remind me") and isEnabled()
        app.waitUntil { app.onAllNodes(button).fetchSemanticsNodes().size > index }
        app.onAllNodes(button)[index].apply { performScrollTo() }.performClick()
    }

    private fun enableReminders() {
        app.click("Settings")
        app.click("Notifications")
        toggleReminders()
        app.waitForText("Reminders enabled. Tap Remind me to schedule this item on this device.")
    }

    /**
     * Opens Agenda, taps the first Remind me, and waits for the scheduled confirmation.
     */
    private fun remind(title: String) {
        app.click("Agenda")
        app.waitForText(title)
        remindMe(0)
        app.waitForText("Reminder scheduled on this device. Android may deliver it late due to battery restrictions.")
    }

    @Test
    fun remindersAreTurnedOnThroughThePermissionAndOff() {
        start()
        // With notifications off, toggling leads to the Enable prompt; the request is answered
        // with -1, the denied result.
        notifications.setNotificationsEnabled(false)
        app.click("Settings")
        app.click("Notifications")
        toggleReminders()
        app.click("Enable")
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        app.waitForText("Notifications are not enabled. You can allow them in Android notification settings.")
        // Asked once, the next time points to Android's settings.
        toggleReminders()
        app.click("Open settings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedIntent()?.action)

        // Once notifications are enabled, toggling turns reminders on directly, and toggling again
        // cancels the local reminders.
        notifications.setNotificationsEnabled(true)
        toggleReminders()
        app.waitForText("On for this account and device")
        toggleReminders()
        app.waitForText("Local reminders canceled. Calendar copies are unchanged.")
        app.waitForText("Off on this device")
    }

    @Test
    fun remindMeSetsAnAlarmAndRefusesWhatItCannotRemind() {
        start("Dentist", "Too late", "Finished")
        // Moves "Too late" into the past on the backend before the list loads. The indices below
        // assume the order Dentist, Too late, Finished: 1 is refused for its past date, 2 because
        // it was closed after the list loaded, and 0 is scheduled, leaving one alarm.
        stub.backend.memos.of(user).first { it.getString("title") == "Too late" }.put("due_at", "2020-01-01T00:00:00Z")
        enableReminders()
        app.click("Agenda")
        app.waitForText("Finished")
        // Changed elsewhere after the list was shown.
        stub.backend.memos.of(user).first { it.getString("title") == "Finished" }.put("status", "done")
        remindMe(1)
        app.waitForText("Choose a future date and time before adding a reminder.")
        remindMe(2)
        app.waitForText("This memo is no longer open and dated. Review it in Agenda.")
        remindMe(0)
        app.waitForText("Reminder scheduled on this device. Android may deliver it late due to battery restrictions.")
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun theAlarmPostsTheNotification() {
        start()
        // Due five seconds ahead so the test can wait for it in real time.
        dated("Soon", dueInMillis = 5_000)
        enableReminders()
        remind("Soon")
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Sleeps until the trigger time plus 100 ms, never a negative amount, so the reminder is
        // due, then passes the alarm's saved intent straight to the receiver.
        Thread.sleep(maxOf(0, alarm.triggerAtTime - System.currentTimeMillis()) + 100)
        AgendaReminderReceiver().onReceive(appContext, shadowOf(alarm.operation).savedIntent)
        // The notification text is generic and names no memo title.
        val posted = notifications.allNotifications.single()
        assertEquals("AiMemo reminder", posted.extras.getString("android.title"))
        assertEquals("An agenda item is due.", posted.extras.getString("android.text"))
        assertEquals(R.drawable.ic_agenda_notification, posted.smallIcon.resId)
    }

    @Test
    fun removeAReminder() {
        start("Dentist")
        enableReminders()
        remind("Dentist")
        app.click("Reminder set")
        app.click("Remove reminder")
        app.waitForText("Reminder removed from this device. The memo is unchanged.")
        app.waitForText("Remind me")
        // Removing the reminder cancels its alarm and restores the Remind me button.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun openInCalendarAndAPromptTheSecondTime() {
        start("Dentist")
        app.click("Agenda")
        // Opening in the calendar sends ACTION_INSERT with the title and a one-hour span,
        // 3,600,000 ms between begin and end; the chip then reads Calendar opened, and tapping it
        // offers Add event, which sends another insert.
        app.click("Calendar")
        app.waitForText("Calendar opened")
        val insert = nextStartedIntent()!!
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("Dentist", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(3_600_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        app.click("Calendar opened")
        app.click("Add event")
        app.waitUntil { nextStartedIntent()?.action == Intent.ACTION_INSERT }
    }

    @Test
    fun rebootAndUpdateSetTheRemindersAgain() {
        start("Dentist")
        enableReminders()
        remind("Dentist")
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Cancels the alarm directly to mimic losing it, then checks that both the boot broadcast
        // and the package-replaced broadcast schedule it again.
        appContext.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
        AgendaReminderReceiver().onReceive(appContext, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
        appContext.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
        AgendaReminderReceiver().onReceive(appContext, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun aGoneMemoLosesItsReminderOnSyncAndSignOutCancelsAll() {
        start("Dentist", "Walk")
        enableReminders()
        remind("Dentist")
        remindMe(0)
        app.waitUntil { alarms.scheduledAlarms.size == 2 }
        // Deleting Dentist on the backend and cycling the activity through CREATED back to RESUMED
        // leads to a sync that cancels its alarm, leaving one.
        stub.backend.memos.of(user).removeIf { it.getString("title") == "Dentist" }
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil { alarms.scheduledAlarms.size == 1 }

        app.click("Settings")
        app.click("Account")
        app.click("Sign out")
        // last = true picks the dialog's Sign out over the screen's; signing out cancels every
        // alarm.
        app.click("Sign out", last = true)
        app.waitForText("Continue with Google")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
