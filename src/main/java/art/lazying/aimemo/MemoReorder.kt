/*
 * Adds long-press drag reordering for memo rows. Each row reports its root bounds to a shared
 * MemoReorderState through memoReorderBounds. The handle's drag feeds pointer movement into that
 * state. On release, the handle asks memoDrop for a move, clears the state, and passes any
 * non-null result to onMove.
 */
package art.lazying.aimemo

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

fun Modifier.memoReorderBounds(
    id: String,
    state: MemoReorderState,
): Modifier = onGloballyPositioned { state.measure(id, it.boundsInRoot()) }

@Composable
fun MemoDragHandle(
    id: String,
    revision: Int,
    ids: List<String>,
    enabled: Boolean,
    state: MemoReorderState,
    hasMore: Boolean = false,
    onExplain: () -> Unit = {},
    onMove: (MemoMove) -> Unit,
) {
    // The gesture block restarts only when its keys change, so it reads the latest onMove and
    // hasMore through these states.
    val move by rememberUpdatedState(onMove)
    val more by rememberUpdatedState(hasMore)
    // Holds the handle's top edge in root coordinates, so the drag's handle-local start point
    // lands in the same space as the measured row bounds.
    var top by remember { mutableFloatStateOf(0f) }

    // Clears this handle's drag when the keys change or the handle leaves, so no row stays marked
    // active; another row's drag goes on.
    DisposableEffect(id, revision, ids, enabled) { onDispose { if (state.active == id) state.cancel() } }
    IconButton(
        onClick = onExplain,
        modifier = Modifier
            .size(48.dp)
            .onGloballyPositioned { top = it.boundsInRoot().top }
            .pointerInput(id, revision, ids, enabled) {
                // A disabled handle installs no detector, so a long press does nothing; the block
                // restarts once enabled changes.
                if (!enabled) return@pointerInput
                detectDragGesturesAfterLongPress(
                    onDragStart = { start -> state.start(id, top + start.y) },
                    onDragEnd = {
                        val result =
                            if (state.active != id) {
                                null
                            } else {
                                memoDrop(ids, id, state.before, more)
                            }
                        state.cancel()
                        result?.let(move)
                    },
                    onDragCancel = { state.cancel() },
                    onDrag = { change, amount ->
                        change.consume()
                        if (state.active == id) state.drag(amount.y, ids)
                    },
                )
            },
        enabled = enabled,
    ) {
        // The icon switches to the primary color while this handle's drag is active.
        Icon(
            Icons.Filled.DragHandle,
            contentDescription =
                uiText("Reorder options. Hold to drag, or tap for Move up and Move down."),
            tint =
                if (state.active == id) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
