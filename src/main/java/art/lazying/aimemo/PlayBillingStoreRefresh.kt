/*
 * Clears the current message, then runs the store's internal refresh.
 */
package art.lazying.aimemo

internal suspend fun PlayBillingStore.refreshAfterClearingMessage() {
    message = null
    refreshInternal()
}
