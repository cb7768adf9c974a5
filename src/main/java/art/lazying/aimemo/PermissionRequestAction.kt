/*
 * Handles the enable-reminders tap. It either enables reminders directly, asks for the
 * notification permission once, or opens notification settings. The ticket taken at the start is
 * checked first and, before a permission request launches, is stored in permissionTicket.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PermissionRequestAction(
    private val actions: AgendaActions,
    private val device: AgendaDeviceIntegrations,
    private val permissionPrefs: SharedPreferences,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionTicket: MutableState<ReminderTicket>,
) : () -> Unit {
    override fun invoke() {
        actions.enablePrompt = false
        val ticket = actions.ticket()
        // An invalid ticket ends the action before the channel is ensured or any permission state
        // changes.
        if (!actions.valid(ticket)) return
        device.ensureChannel()
        if (device.notificationsAllowed()) {
            actions.setEnabled(true, ticket)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !permissionPrefs.getBoolean("requested", false)
        ) {
            permissionTicket.value = ticket
            // Writing the flag before launching means later taps on Android 13 or later go to
            // settings instead of asking again.
            permissionPrefs.edit().putBoolean("requested", true).apply()
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        } else {
            actions.notificationSettings()
        }
    }
}
