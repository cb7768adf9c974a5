package art.lazying.aimemo

/** Refreshes the account link status. */
internal suspend fun accountLinkRefreshEffect(accountLink: SharedAccountLink) {
    // Only the status is refreshed here; no browser opener is passed.
    accountLink.refreshStatus()
}
