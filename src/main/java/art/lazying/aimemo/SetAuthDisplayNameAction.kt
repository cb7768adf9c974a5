/*
 * Text-change callback that stores each new display name value into shared state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class SetAuthDisplayNameAction(private val displayName: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        displayName.value = it
    }
}
