/*
 * Sets the shared settings page state to AI when invoked as a callback.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenAiPage(private val page: MutableState<SettingsPage>) : () -> Unit {
    override fun invoke() {
        page.value = SettingsPage.AI
    }
}
