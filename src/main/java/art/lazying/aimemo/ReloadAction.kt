/*
 * Increments the shared reload counter by one per call, so 4 becomes 5.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class ReloadAction(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        reload.value = reload.value + 1
    }
}
