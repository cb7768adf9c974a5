/*
 * Tracks chat scroll positions emitted as integer pairs and switches follow mode on or off. Each
 * emission is compared with the previous pair, which is held in a shared Ref and replaced once
 * both checks are done.
 */
package art.lazying.aimemo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ChatFollowCollector(
    private val chatScroll: ScrollState,
    private val previous: Ref.ObjectRef<Pair<Int, Int>>,
    private val bottomTolerance: Int,
    private val followChat: MutableState<Boolean>,
    private val unreadUpdate: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(position: Pair<Int, Int>) {
        if (chatScroll.isScrollInProgress && conversationReaderMovedUp(
                previous.element.first,
                previous.element.second,
                position.first,
                position.second
            )
        ) {
            followChat.value = false
        }
        // Only a growing first component, together with being at the latest position within
        // bottomTolerance, turns follow back on and clears the unread flag.
        if (position.first > previous.element.first && conversationAtLatest(
                position.first,
                position.second,
                bottomTolerance
            )
        ) {
            followChat.value = true
            unreadUpdate.value = false
        }
        previous.element = position
    }
}
