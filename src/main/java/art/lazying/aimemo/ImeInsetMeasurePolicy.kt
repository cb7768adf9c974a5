package art.lazying.aimemo

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Shrinks the content by the IME bottom inset and skips placing it once nothing is left.
internal class ImeInsetMeasurePolicy(
    private val ime: WindowInsets,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        // E.g. a 300px placeable with a 120px IME inset reports 180px; a 400px inset clamps to 0,
        // never negative.
        val height = (placeable.height - ime.getBottom(scope)).coerceAtLeast(0)
        return scope.layout(placeable.width, height) {
            // At zero height nothing is placed, so fully covered content draws nothing.
            if (height > 0) placeable.placeRelative(0, 0)
        }
    }
}
