/*
 * A row-scoped composable that shows Show less while the shared expanded state is true and Show
 * more otherwise, with both labels passed through uiText.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MemoReadingCardToggleLabel(private val expanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke(p1: RowScope) {
            Text(if (expanded.value) uiText("Show less") else uiText("Show more"))
    }
}
