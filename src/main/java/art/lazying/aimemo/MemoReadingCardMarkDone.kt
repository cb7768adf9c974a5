/*
 * Mirrors the archive handler but passes done to choose, along with the pending flag, the status
 * callback and both states.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardMarkDone(
    private val pending: Boolean,
    private val onStatus: (String) -> Unit,
    private val revealed: MutableState<String?>,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                choose(pending, onStatus, revealed, more, "done")
    }
}
