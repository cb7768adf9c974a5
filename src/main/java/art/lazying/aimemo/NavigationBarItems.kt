/*
 * Draws one bottom navigation item per BottomTab inside the caller's RowScope and highlights the
 * one matching selectedTab. Both MutableState fields are shared with the caller: a tap writes to
 * them, and Compose then recomposes with the new selection.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

internal class NavigationBarItems(
    private val largeText: Boolean,
    private val selectedTab: MutableState<BottomTab>,
    private val settingsEntry: MutableState<SettingsPage>,
) {
    @Composable
    operator fun invoke(navigationBar: RowScope) {
        BottomTab.values().forEach { tab ->
            val selected = selectedTab.value == tab
            // With largeText the label is null, so each item shows only its icon, while the icon's
            // content description still carries the tab's text for accessibility.
            val tabLabel: (@Composable () -> Unit)? = if (largeText) {
                null
            } else {
                {
                    Text(
                        uiText(tab.label),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = AppAccent,
                selectedTextColor = AppAccent,
                indicatorColor = AppAccentSoft,
                unselectedIconColor = AppMuted,
                unselectedTextColor = AppMuted,
            )
            // Keyed on tab, so the click lambda is kept across recompositions; it resets the
            // settings entry to OVERVIEW before switching, so settings reopens on its overview
            // page.
            val onClick = remember(tab) {
                {
                    settingsEntry.value = SettingsPage.OVERVIEW
                    selectedTab.value = tab
                }
            }
            navigationBar.NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    Icon(tab.icon, contentDescription = uiText(tab.label))
                },
                label = tabLabel,
                colors = colors,
            )
        }
    }
}
