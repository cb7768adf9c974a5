/*
 * Replaces the selection with a copy lacking every reference of the given id; unknown ids change
 * nothing.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class RemoveReferenceAction(
    private val selected: MutableState<List<MemoReference>>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        selected.value = selected.value.filter { reference -> reference.id != id }
    }
}
