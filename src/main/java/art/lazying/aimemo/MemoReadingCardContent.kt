/*
 * A composable body that shows the memo's content text, cut to four lines with an ellipsis until
 * the shared expanded state turns true.
 */
package art.lazying.aimemo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

private class MemoReadingCardContent(
    private val memo: JSONObject,
    private val expanded: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Int.MAX_VALUE removes the cap, so expanded text shows in full.
        val maxLines = if (expanded.value) Int.MAX_VALUE else 4
        Text(memo.optString("content"), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
