/*
 * Turns the asynchronous query for existing Play purchases into a coroutine result. OK resumes the
 * waiting continuation with the purchase list, and any other code fails it with an
 * IllegalStateException.
 */
package art.lazying.aimemo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PurchasesQueryListener(
    private val continuation: CancellableContinuation<List<Purchase>>
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(
        result: BillingResult,
        purchases: MutableList<Purchase>
    ) {
        // Skips a continuation that is cancelled or already resumed, so a late callback never
        // resumes it twice.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(purchases)
        } else {
            continuation.resumeWithException(
                IllegalStateException("Could not check existing Google Play subscriptions.")
            )
        }
    }
}
