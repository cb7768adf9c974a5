/*
 * Writes each selected date string straight into the shared mutable date state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoEditDateSelected(
    private val date: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        date.value = value
    }
}
