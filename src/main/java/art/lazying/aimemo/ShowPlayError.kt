/*
 * Error handler that sets the notice state to the exception's memoErrorMessage, passing a default
 * text that asks the user to try playing again.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class ShowPlayError(
    private val notice: MutableState<String?>,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        notice.value = error.memoErrorMessage("Could not play this recording. Try again.")
    }
}
