/*
 * No-argument callback that sets showConsent to false, so calling it again changes nothing.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class DismissConsentAction(
    private val showConsent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showConsent.value = false
    }
}
