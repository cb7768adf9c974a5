/*
 * Composable content for one memo inside a Row: a text column and, when this row equals the
 * current selection, a trailing check icon. The column shows the title, with a fallback when it is
 * blank, clipped to two lines. Below it, a second line either warns about an outdated selection or
 * shows the memo JSON's kind and status passed through uiCode.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

internal class ReferenceRow(
    private val current: MemoReference?,
    private val ref: MemoReference,
    private val memo: JSONObject,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        scope.run {
            // Weight 1f lets the column take the row's leftover width, which keeps the check icon
            // at the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(
                    ref.title.ifBlank { uiText("Untitled memo") },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // A selected reference whose revision differs from this row is outdated.
                if (current != null && current.revision != ref.revision) {
                    Text(uiText("Changed since selection. Tap to use this version."), style = MaterialTheme.typography.labelSmall)
                } else {
                    Text(
                        uiText("%1\$s / %2\$s", uiCode(memo.optString("kind")), uiCode(memo.optString("status"))),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (current == ref) Icon(Icons.Default.Check, uiText("Selected"))
        }
    }
}
