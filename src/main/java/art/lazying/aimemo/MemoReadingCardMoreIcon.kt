/*
 * Draws a 20 dp horizontal-dots icon. Its content description is the memo's title placed into the
 * options template through uiText.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class MemoReadingCardMoreIcon(private val memo: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.MoreHoriz,
            contentDescription = uiText("Options for %1\$s", memo.optString("title")),
            modifier = Modifier.size(20.dp)
        )
    }
}
