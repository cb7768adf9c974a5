/*
 * Opens a fixed support page address through the given UriHandler when invoked.
 */
package art.lazying.aimemo

import androidx.compose.ui.platform.UriHandler

internal class OpenSupportUri(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("https://notes-app.example/support.html")
    }
}
