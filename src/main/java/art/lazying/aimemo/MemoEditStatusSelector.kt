/*
 * Click callback that sets the shared status state to its fixed value.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoEditStatusSelector(
    private val value: String,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        status.value = value
    }
}
