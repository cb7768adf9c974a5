/*
 * Turns the Play Billing connection callback into a suspended coroutine. A setup result of OK
 * resumes the waiting continuation with Unit, and any other code resumes it with an
 * IllegalStateException.
 */
package art.lazying.aimemo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BillingSetupListener(
    private val continuation: CancellableContinuation<Unit>
) : BillingClientStateListener {
    /**
     * A disconnect does nothing here, so only the setup result ends the wait.
     */
    override fun onBillingServiceDisconnected() = Unit

    override fun onBillingSetupFinished(result: BillingResult) {
        // Ignores a continuation that was cancelled or already resumed, because resuming a
        // completed continuation a second time throws.
        if (!continuation.isActive) return
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                continuation.resume(Unit)
            else -> continuation.resumeWithException(
                IllegalStateException("Google Play Billing is unavailable. Try again later.")
            )
        }
    }
}
