/*
 * Opens a mailto URI for support mail through the Compose UriHandler.
 */
package art.lazying.aimemo

import androidx.compose.ui.platform.UriHandler

internal class OpenSupportMail(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("mailto:support@notes.example")
    }
}
