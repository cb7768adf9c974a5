/*
 * Save button label that switches to the saving message while busy is true.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MemoEditSaveLabel(busy: Boolean) {
    Text(if (busy) uiText("Saving...") else uiText("Save"))
}
