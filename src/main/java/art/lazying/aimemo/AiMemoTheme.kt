/*
 * Builds the app's light colour scheme from one seed colour resource and exposes three colour
 * getters. The getters read whichever MaterialTheme is in effect, so they work only inside
 * composition.
 */
package art.lazying.aimemo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.colorResource

/** The accent is the theme's seed colour; its soft form backs selected items. */
val AppAccent: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val AppAccentSoft: Color
    @Composable get() = MaterialTheme.colorScheme.primaryContainer

val AppMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun AiMemoTheme(content: @Composable () -> Unit) {
    val seed = colorResource(R.color.seed)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = seed,
            primaryContainer = seed.copy(alpha = 0.18f).compositeOver(Color.White),
            secondary = seed,
        ),
        content = content,
    )
}
