/*
 * Composable label showing "View Plans & AI allowance" via uiText; callable only inside a
 * RowScope.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.ViewPlansLabel() { Text(uiText("View Plans & AI allowance")) }
