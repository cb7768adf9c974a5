/*
 * Callback that stores the report reason, keeping only its first 2000 characters, so a
 * 2500-character paste stores 2000.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class ReportReasonChangeAction(
    private val reportReason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        reportReason.value = it.take(2000)
    }
}
