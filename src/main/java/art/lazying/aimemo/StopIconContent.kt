/*
 * Draws the stop icon, choosing its accessibility label from the current recording mode.
 */
package art.lazying.aimemo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StopIconContent(
    private val recordMode: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.Stop,
            if (recordMode.value == "dictation") {
                uiText("Finish voice typing")
            } else {
                uiText("Send audio message")
            }
        )
    }
}
