/*
 * Composable label for a RowScope that places an edit-note icon before the text "Save as memo",
 * passed through uiText.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's null content description marks it decorative, so only the text is announced; the 4 dp
 * spacer separates the 18 dp icon from the text.
 */
@Composable fun RowScope.SaveAsMemoLabel() { Icon(Icons.Default.EditNote, null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text(uiText("Save as memo")) }
