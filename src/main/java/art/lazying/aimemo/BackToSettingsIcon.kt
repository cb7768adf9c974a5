/*
 * Draws the default back-arrow icon, with the uiText result for "Back to Settings" as its
 * accessibility content description.
 */
package art.lazying.aimemo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun BackToSettingsIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = uiText("Back to Settings"),
    )
}
