/*
 * Hides the account-deletion confirmation by setting the shared flag to false when invoked.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class CloseDeleteConfirm(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
