/*
 * Hands the selection list to onSave as it stands when the action is invoked.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class SaveSelectionAction(
    private val onSave: (List<MemoReference>) -> Unit,
    private val selected: MutableState<List<MemoReference>>,
) : () -> Unit {
    override fun invoke() = onSave(selected.value)
}
