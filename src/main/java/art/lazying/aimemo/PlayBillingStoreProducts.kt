/*
 * Queries Play Billing for the subscription product details of the given ids. It suspends until
 * the billing client's asynchronous result reaches the listener that holds the coroutine.
 */
package art.lazying.aimemo

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun PlayBillingStore.products(ids: List<String>): List<ProductDetails> =
    if (ids.isEmpty()) {
        // An empty id list returns at once, without calling the billing client.
        emptyList()
    } else {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            ids.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType("subs")
                    .build()
            },
        ).build()
        suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params, ProductDetailsListener(continuation))
        }
    }
