/*
 * Sets the settings entry to PLANS, then selects the SETTINGS tab, so settings opens directly on
 * its plans page.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenSettingsPlans(
    private val settingsEntry: MutableState<SettingsPage>,
    private val selectedTab: MutableState<BottomTab>,
) : () -> Unit {
    override fun invoke() {
        settingsEntry.value = SettingsPage.PLANS
        selectedTab.value = BottomTab.SETTINGS
    }
}
