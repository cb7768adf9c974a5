/*
 * Runs choose with the archived status, passing along the pending flag, the status callback and
 * the shared revealed and more states.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardArchive(
    private val pending: Boolean,
    private val onStatus: (String) -> Unit,
    private val revealed: MutableState<String?>,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                choose(pending, onStatus, revealed, more, "archived")
    }
}
