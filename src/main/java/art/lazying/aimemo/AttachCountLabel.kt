/*
 * Composable label that reads the shared selection list and passes its size as the first argument
 * to the attach caption, so three selected references fill the count with 3.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AttachCountLabel(
    private val selected: MutableState<List<MemoReference>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(uiText("Attach (%1\$s/5)", selected.value.size))
    }
}
