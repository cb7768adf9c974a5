/*
 * Draws the Report entry of a message's overflow menu. Clicking it runs a ReportAction built from
 * the same message and from the menu, reporting and reason states.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReportDropdownItem(
    private val msg: JSONObject,
    private val more: MutableState<Boolean>,
    private val reporting: MutableState<JSONObject?>,
    private val reportReason: MutableState<String>
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // A new ReportAction is built on each composition. The icon has no content description
        // because the Report text already labels the item.
        DropdownMenuItem(
            text = { Text("Report") },
            onClick = ReportAction(
                msg,
                more,
                reporting,
                reportReason
            ),
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Warning,
                    contentDescription = null
                )
            }
        )
    }

}
