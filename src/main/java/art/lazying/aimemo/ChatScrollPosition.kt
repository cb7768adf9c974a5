/*
 * Reads the chat ScrollState as a pair of current offset and maximum offset.
 */
package art.lazying.aimemo

import androidx.compose.foundation.ScrollState

internal class ChatScrollPosition(
    private val chatScroll: ScrollState
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> = chatScroll.value to chatScroll.maxValue
}
