/*
 * Click callback that sets the shared kind state to its fixed value.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoEditKindSelectorTwo(
    private val value: String,
    private val kind: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        kind.value = value
    }
}
