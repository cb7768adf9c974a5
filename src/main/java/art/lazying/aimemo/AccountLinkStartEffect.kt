package art.lazying.aimemo

/** Starts account linking without a reauthentication proof. */
internal suspend fun accountLinkStartEffect(
    accountLink: SharedAccountLink,
    openLinkBrowser: (String) -> Unit
) {
    // Passing only the browser opener leaves the proof argument at its default.
    accountLink.start(openBrowser = openLinkBrowser)
}
