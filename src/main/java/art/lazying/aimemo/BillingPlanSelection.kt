/*
 * Holds the picked tier and interval; the with-methods return changed copies.
 */
package art.lazying.aimemo

data class BillingPlanSelection(
    val tier: String? = null,
    val interval: BillingInterval = BillingInterval.MONTHLY,
) {
    /**
     * The free tier never matches, and neither does an unpicked tier.
     */
    fun matches(planTier: String, planInterval: String): Boolean =
        tier != null && tier != "free" && tier == planTier && interval.wire == planInterval

    fun withTier(tier: String) = copy(tier = tier)

    fun withInterval(interval: BillingInterval) = copy(interval = interval)
}
