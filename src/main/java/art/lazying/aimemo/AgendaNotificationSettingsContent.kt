/*
 * Renders AgendaNotificationSettings with no arguments, adding no layout or state of its own.
 */
package art.lazying.aimemo

import androidx.compose.runtime.Composable

@Composable internal fun AgendaNotificationSettingsContent() {
    AgendaNotificationSettings()
}
