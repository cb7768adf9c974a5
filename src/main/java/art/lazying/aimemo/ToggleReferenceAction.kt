package art.lazying.aimemo

import androidx.compose.runtime.MutableState

// Deselects the reference if it is the current selection; otherwise replaces any entry with the same id by it.
internal class ToggleReferenceAction(
    private val current: MemoReference?,
    private val ref: MemoReference,
    private val selected: MutableState<List<MemoReference>>,
) : () -> Unit {
    override fun invoke() {
        selected.value =
            if (current == ref) {
                // Only an exact match with current deselects; another revision of the same id is
                // replaced instead.
                selected.value.filter { it.id != ref.id }
            } else {
                // Filtering first keeps one entry per id, with the new ref last.
                selected.value.filter { it.id != ref.id } + ref
            }
    }
}
