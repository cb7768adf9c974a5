/*
 * Text-change callback that stores each new value in the shared title state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoEditTitleSetter(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        title.value = value
    }
}
