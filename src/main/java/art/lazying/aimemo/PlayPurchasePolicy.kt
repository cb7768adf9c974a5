/*
 * Stateless boolean rules for Play purchases, which callers pass every value into: session
 * ownership, monthly upgrade eligibility, billing environment, regular-price offers and whether
 * buying is allowed.
 */
package art.lazying.aimemo

object PlayPurchasePolicy {
    /**
     * A session is owned only while it is open and the current token equals the starting one, so a
     * null current token never matches.
     */
    fun ownsSession(startToken: String, currentToken: String?, closed: Boolean) =
        !closed && startToken == currentToken

    // A monthly-to-monthly upgrade in the same currency to a strictly higher price.
    fun monthlyUpgrade(
        approved: Boolean,
        expiresAt: Long,
        now: Long,
        purchaseCount: Int,
        purchased: Boolean,
        currentId: String,
        approvedId: String,
        targetAllowed: Boolean,
        oldCurrency: String,
        newCurrency: String,
        oldMicros: Long,
        newMicros: Long,
        oldInterval: String,
        newInterval: String,
        unresolved: Boolean,
    ): Boolean = approved && expiresAt > now && purchaseCount == 1 &&
        purchased && currentId == approvedId && targetAllowed &&
        oldCurrency.isNotBlank() && oldCurrency == newCurrency && oldMicros > 0 &&
        newMicros > oldMicros && oldInterval == "month" && newInterval == "month" && !unresolved

    /**
     * A null or blank provider value falls back. For example, blank with fallback "live" gives
     * "live". Any result other than test or live throws IllegalArgumentException.
     */
    fun environment(providerEnvironment: String?, fallback: String): String {
        val result = providerEnvironment?.takeIf { it.isNotBlank() } ?: fallback
        require(result in setOf("test", "live")) { "Refresh subscriptions first." }
        return result
    }

    /**
     * A year interval needs period P1Y and a month interval needs P1M, with exactly one recurring
     * phase, a positive price, and no introductory or installment offer.
     */
    fun regularPrice(
        interval: String,
        period: String,
        phases: Int,
        recurring: Boolean,
        micros: Long,
        introductory: Boolean,
        installment: Boolean,
    ): Boolean = interval in setOf("month", "year") &&
        period == (if (interval == "year") "P1Y" else "P1M") &&
        phases == 1 && recurring && micros > 0 && !introductory && !installment

    fun canBuy(serverEnabled: Boolean, localPurchase: Boolean) = serverEnabled && !localPurchase
}
