/*
 * Row-scoped composable that shows a kind value as text through uiCode.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MemoEditKindOneLabel(value: String) {
    Text(uiCode(value))
}
