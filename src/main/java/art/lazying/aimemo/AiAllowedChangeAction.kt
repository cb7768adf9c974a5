/*
 * Callback of type (Boolean) -> Unit that writes each value straight into the aiAllowed state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class AiAllowedChangeAction(
    private val aiAllowed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        aiAllowed.value = value
    }
}
