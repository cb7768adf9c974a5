/*
 * Runs one purchase attempt from start to finish. It refreshes the shared PlayBillingStore, finds
 * the selected plan again among the fresh plans, and decides between a plain buy and an upgrade of
 * the single existing purchase. It then asks /billing/native/prepare for an offer, checks that
 * offer against the store's account and environment, and launches the Google Play sheet. Every
 * failed check throws IllegalStateException before the sheet opens. On success it leaves sheetOpen
 * set and canBuy cleared for the purchase update handling.
 */
package art.lazying.aimemo

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import org.json.JSONObject

internal class BuyFlowCoroutine(
    private val store: PlayBillingStore, private val activity: Activity,
    private val selected: PlayPlan,
) {
    suspend fun execute() {
        store.refreshInternal()
        // singleOrNull gives null both when the plan is gone and when two plans match, so either
        // case asks for a price refresh.
        val current = store.plans.singleOrNull {
            it.details.productId == selected.details.productId &&
                it.basePlan == selected.basePlan
        } ?: throw IllegalStateException(
            "This product changed. Refresh prices before buying."
        )
        // single() throws unless existingPurchases holds exactly one purchase.
        val upgrade = if (store.canUpgrade(current)) store.existingPurchases.single() else null
        // Continues only if owned() holds and either a fresh buy is allowed or an upgrade was
        // found.
        if (!store.owned() || (!store.canBuy && upgrade == null)) {
            throw IllegalStateException("An existing subscription or payment needs reconciliation.")
        }
        val payload = JSONObject().put("provider", "google")
            .put("product_id", current.details.productId)
            .put("base_plan_id", current.basePlan)
        upgrade?.let {
            payload.put("replace_purchase_token", it.purchaseToken)
        }
        val offer = store.repo.requestJson(
            "/billing/native/prepare", payload, store.token
        ) as JSONObject
        // Ownership is checked again after the suspending network call, so a reply that arrives
        // after the store stopped being owned is rejected.
        if (!store.owned()) {
            throw IllegalStateException("Account changed. Reopen subscriptions.")
        }
        val account = offer.getString("google_account_id")
        // A null summary also makes this comparison unequal, so it throws.
        if (account != store.summary?.getString("google_account_id")) {
            throw IllegalStateException("Account changed. Reopen subscriptions.")
        }
        if (offer.getString("environment") != store.environment) {
            throw IllegalStateException(
                "Testing mode changed. Refresh subscriptions before buying."
            )
        }
        val offerParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(current.details)
            .setOfferToken(current.offerToken)
        val params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(offer.getString("google_account_id"))
        upgrade?.let { old ->
            val returned = offer.getJSONObject("upgrade")
            // Approval expiry is given in epoch seconds.
            val expires = returned.getLong("approval_expires_at")
            // Rejects the upgrade if the backend names a different current product, if
            // approval_expires_at is at or before now (expiry 1000 with now 1000 fails), or if the
            // plan no longer passes canUpgrade after the await.
            if (
                returned.getString("current_product_id") !=
                    old.products.single() ||
                expires <= System.currentTimeMillis() / 1000 ||
                !store.canUpgrade(current)
            ) {
                throw IllegalStateException(
                    "Upgrade approval changed. Restore before trying again."
                )
            }
            offerParams.setSubscriptionProductReplacementParams(
                BillingFlowParams.ProductDetailsParams
                    .SubscriptionProductReplacementParams.newBuilder()
                    .setOldProductId(old.products.single())
                    .setReplacementMode(2)
                    .build()
            )
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(old.purchaseToken)
                    .build()
            )
            // Recorded before launch. It is cleared below if the sheet fails to open, and again
            // when the purchase update reports a cancel.
            store.rememberUpgrade(current.details.productId)
        }
        val launched = store.client.launchBillingFlow(
            activity, params.setProductDetailsParamsList(
                listOf(offerParams.build())
            ).build()
        )
        if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
            if (upgrade != null) {
                store.rememberUpgrade(null)
            }
            throw IllegalStateException(
                "Google Play could not start the purchase. Restore and try again."
            )
        }
        // sheetOpen stays set until the purchase update resets it.
        store.sheetOpen = true
        store.canBuy = false
    }
}
