/*
 * Adapts a coroutine context into a callback that throws once that context is cancelled.
 */
package art.lazying.aimemo

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class AttachmentCancelCheck(
    private val operationContext: CoroutineContext,
) : () -> Unit {
    override fun invoke() {
        operationContext.ensureActive()
    }
}
