/*
 * Marks an agenda item's semantics as a polite live region, so screen readers announce its changes
 * without interrupting speech already in progress.
 */
package art.lazying.aimemo

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

internal object AgendaItemLiveRegion : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
