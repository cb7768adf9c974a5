/*
 * Shows the account-deletion confirmation by setting the shared flag to true when invoked.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenDeleteConfirm(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
