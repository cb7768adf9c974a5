/*
 * Switches the shared settings page state to the help page when invoked.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenHelpPage(private val page: MutableState<SettingsPage>) : () -> Unit {
    override fun invoke() {
        page.value = SettingsPage.HELP
    }
}
