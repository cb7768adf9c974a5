package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Chooses the permission-help action label. */
@Composable
internal fun RowScope.MicrophoneButtonLabel(canAsk: Boolean) =
    Text(if (canAsk) uiText("Allow microphone") else uiText("Open app settings"))
