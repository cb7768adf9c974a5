/*
 * Resets the settings entry to OVERVIEW, then selects the SETTINGS tab, so settings opens on its
 * overview page.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenSettingsTabA(
    private val settingsEntry: MutableState<SettingsPage>,
    private val selectedTab: MutableState<BottomTab>,
) : () -> Unit {
    override fun invoke() {
        settingsEntry.value = SettingsPage.OVERVIEW
        selectedTab.value = BottomTab.SETTINGS
    }
}
