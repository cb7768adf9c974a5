/*
 * Switches the shared settings page state to the notifications page when invoked.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenNotificationsPage(private val page: MutableState<SettingsPage>) : () -> Unit {
    override fun invoke() {
        page.value = SettingsPage.NOTIFICATIONS
    }
}
