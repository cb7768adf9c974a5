/*
 * Chooses the label for the reminders button from the notification permission state and a stored
 * "requested" flag.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import android.os.Build
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AgendaButtonText(
    device: AgendaDeviceIntegrations,
    permissionPrefs: SharedPreferences,
) {
    Text(
        when {
            device.notificationsAllowed() -> uiText("Enable reminders")
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !permissionPrefs.getBoolean("requested", false) -> uiText("Enable notifications")
            else -> uiText("Open settings")
        }
    )
}
