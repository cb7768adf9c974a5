/*
 * Lists the settings screens, each with the title text shown for it.
 */
package art.lazying.aimemo

internal enum class SettingsPage(val title: String) {
    OVERVIEW("Settings"),
    ACCOUNT("Account"),
    PLANS("Plans & purchases"),
    AI("AI & speech permission"),
    DATA("Your data"),
    NOTIFICATIONS("Notifications"),
    HELP("Help & legal"),
}
