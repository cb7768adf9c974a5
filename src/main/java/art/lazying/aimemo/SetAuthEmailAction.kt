/*
 * Text-change callback that writes each new email value into shared state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class SetAuthEmailAction(private val email: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        email.value = it
    }
}
