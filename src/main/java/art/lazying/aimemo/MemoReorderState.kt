/*
 * Tracks one drag at a time. Rows record their bounds with measure, and start sets the dragged id
 * and pointer y. Each drag step moves the pointer and picks the item to drop before. cancel ends
 * the drag but keeps the bounds.
 */
package art.lazying.aimemo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class MemoReorderState {
    var active by mutableStateOf<String?>(null)
        private set
    var before by mutableStateOf<String?>(null)
        private set
    private val bounds = mutableMapOf<String, Rect>()
    private var y = 0f

    fun measure(id: String, rect: Rect) {
        bounds[id] = rect
    }

    fun start(id: String, pointerY: Float) {
        active = id
        y = pointerY
        // Until the first drag step, the target is the dragged item itself.
        before = id
    }

    fun drag(delta: Float, ids: List<String>) {
        y += delta
        // The dragged item goes before the first other item whose center lies below the pointer.
        before =
            ids.firstOrNull { id -> id != active && (bounds[id]?.center?.y ?: Float.MAX_VALUE) > y }
    }

    fun cancel() {
        active = null
        before = null
    }
}
