/*
 * Handles the result that Google Play reports after the purchase sheet closes, and writes it into
 * the shared PlayBillingStore. OK delivers each returned purchase and then refreshes. A user
 * cancel clears any remembered upgrade and refreshes. Any other code leaves buying disabled and
 * unverified.
 */
package art.lazying.aimemo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal class PurchaseUpdateCoroutine(
    private val store: PlayBillingStore, private val result: BillingResult,
    private val purchases: List<Purchase>?,
) {
    suspend fun execute() {
        // Cleared first on every outcome, because this callback means the sheet has closed.
        store.sheetOpen = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                store.localPurchase = true
                store.safely {
                    // An OK with a null or empty list counts as an unknown outcome, and the error
                    // is raised inside safely.
                    if (purchases.isNullOrEmpty()) {
                        throw IllegalStateException(
                            "Purchase outcome is unknown. Restore before trying again."
                        )
                    }
                    purchases.forEach { store.deliver(it) }
                    store.refreshInternal()
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                store.rememberUpgrade(null)
                store.message = "Purchase canceled."
                store.safely { store.refreshInternal() }
            }
            else -> {
                // No refresh runs on this path, so canBuy stays false until something else
                // re-enables it.
                store.localPurchase = true
                store.canBuy = false
                store.verified = false
                store.busy = false
                store.message =
                    "Google Play could not confirm the purchase. Restore before trying again."
            }
        }
    }
}
