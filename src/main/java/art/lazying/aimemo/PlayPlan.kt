/*
 * Pairs Play product details with one base plan's offer token, tier, interval and price.
 */
package art.lazying.aimemo

import com.android.billingclient.api.ProductDetails

data class PlayPlan(
    val details: ProductDetails,
    val basePlan: String,
    val offerToken: String,
    val tier: String,
    val interval: String,
    val price: String,
)
