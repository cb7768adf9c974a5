/*
 * Increments a shared attempt counter each time the retry callback fires.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class AttachmentRetryAction(private val attempt: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        attempt.value = attempt.value + 1
    }
}
