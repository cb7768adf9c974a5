/*
 * Opens a fixed privacy page address through the given UriHandler when invoked.
 */
package art.lazying.aimemo

import androidx.compose.ui.platform.UriHandler

internal class OpenPrivacyUri(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("https://notes-app.example/privacy.html")
    }
}
