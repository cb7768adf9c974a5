/*
 * Wraps one subscription summary as a billing response.
 */
package art.lazying.aimemo

data class BillingResponse(val subscription: SubscriptionSummary)
