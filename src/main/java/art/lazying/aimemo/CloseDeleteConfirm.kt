package art.lazying.aimemo

import androidx.compose.runtime.MutableState

/**
 * Dismisses the confirmation without deleting anything.
 */
private class CloseDeleteConfirm(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
