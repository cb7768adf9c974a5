/*
 * Opens a fixed terms page address through the given UriHandler when invoked.
 */
package art.lazying.aimemo

import androidx.compose.ui.platform.UriHandler

internal class OpenTermsUri(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("https://notes-app.example/terms.html")
    }
}
