/*
 * Pairs each billing period with its wire value and display label.
 */
package art.lazying.aimemo

enum class BillingInterval(val wire: String, val label: String) {
    MONTHLY("month", "Monthly"),
    ANNUAL("year", "Annual"),
}

fun intervalLabel(interval: BillingInterval) = uiText(interval.label)
