/*
 * Switches the shared selected bottom tab to CHAT when invoked as a callback.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenChatTabB(private val selectedTab: MutableState<BottomTab>) : () -> Unit {
    override fun invoke() {
        selectedTab.value = BottomTab.CHAT
    }
}
