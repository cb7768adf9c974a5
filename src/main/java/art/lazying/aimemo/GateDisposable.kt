/*
 * Closes the request gate when a Compose disposable effect is disposed.
 */
package art.lazying.aimemo

import androidx.compose.runtime.DisposableEffectResult

class GateDisposable(
    private val gate: MemoRequestGate,
) : DisposableEffectResult {
    override fun dispose() = gate.close()
}
