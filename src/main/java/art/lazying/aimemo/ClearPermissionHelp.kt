/*
 * Callback that hides the permission help text by setting the shared Compose state to null.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class ClearPermissionHelp(
    private val permissionHelp: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        permissionHelp.value = null
    }
}
