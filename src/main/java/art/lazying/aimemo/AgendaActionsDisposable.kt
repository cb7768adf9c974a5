/*
 * Closes the given AgendaActions when Compose disposes the effect that returned this result.
 */
package art.lazying.aimemo

import androidx.compose.runtime.DisposableEffectResult

private class AgendaActionsDisposable(
    private val actions: AgendaActions,
) : DisposableEffectResult {
    override fun dispose() {
        actions.close()
    }
}
