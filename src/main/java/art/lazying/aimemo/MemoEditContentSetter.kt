/*
 * Text-change callback that stores each new value in the shared content state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoEditContentSetter(private val content: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        content.value = value
    }
}
