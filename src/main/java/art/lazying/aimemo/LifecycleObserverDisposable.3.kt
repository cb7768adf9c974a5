package art.lazying.aimemo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer installed by one workspace composition. */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or restarts, so the observer never outlives this
     * composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
