/*
 * Holds pending, onStatus, revealed and more so that each invoke passes them unchanged to choose,
 * tagged "open".
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class OpenAction(
    private val pending: Boolean,
    private val onStatus: (String) -> Unit,
    private val revealed: MutableState<String?>,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = choose(pending, onStatus, revealed, more, "open")
}
