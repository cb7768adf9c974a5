/*
 * Turns the asynchronous Play product details query into a coroutine result. With response code
 * OK, the waiting continuation receives the product details list. With any other code, it fails
 * with an IllegalStateException that carries a message for the user.
 */
package art.lazying.aimemo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ProductDetailsListener(
    private val continuation: CancellableContinuation<List<ProductDetails>>
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        result: BillingResult,
        details: QueryProductDetailsResult
    ) {
        // A late callback on a cancelled or already resumed continuation is ignored, so it is
        // never resumed twice.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(details.productDetailsList)
        } else {
            continuation.resumeWithException(
                IllegalStateException("Could not load subscription prices from Google Play.")
            )
        }
    }
}
