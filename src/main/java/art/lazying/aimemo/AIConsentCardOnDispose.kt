/*
 * Closes the given MemoApi when the owning Compose DisposableEffect is disposed.
 */
package art.lazying.aimemo

import androidx.compose.runtime.DisposableEffectResult

internal class AIConsentCardOnDispose(private val api: MemoApi) : DisposableEffectResult {
    override fun dispose() {
        api.close()
    }
}
