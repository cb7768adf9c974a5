/*
 * Draws the accent-colored underline under the current mode's tab, indexing the tab positions
 * supplied by the row with the mode's enum ordinal.
 */
package art.lazying.aimemo

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Underline indicator placed under the tab of the current auth mode. */
internal class AuthScreenTabIndicator(
    private val mode: MutableState<AuthMode>
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        TabRowDefaults.SecondaryIndicator(
            modifier = with(TabRowDefaults) {
                Modifier.tabIndicatorOffset(
                    tabPositions[mode.value.ordinal]
                )
            },
            color = AppAccent
        )
    }
}
