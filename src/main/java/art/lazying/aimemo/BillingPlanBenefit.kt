/*
 * One tier's AI allowance; its summary shows the monthly count unless unlimited.
 */
package art.lazying.aimemo

data class BillingPlanBenefit(
    val tier: String,
    val monthlyAiLimit: Long?,
    val unlimited: Boolean,
) {
    val summary: String
        get() = if (unlimited) {
            "Unlimited AI replies"
        } else {
            "$monthlyAiLimit AI replies / month"
        }
}
