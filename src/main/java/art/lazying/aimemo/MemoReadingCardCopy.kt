/*
 * Sets the more state to false, then puts the text that memoCopyText builds from the memo onto the
 * clipboard.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject

internal class MemoReadingCardCopy(
    private val clipboard: ClipboardManager,
    private val memo: JSONObject,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            more.value = false
            // setText takes an AnnotatedString, so the plain string is wrapped first.
            clipboard.setText(AnnotatedString(memoCopyText(memo)))
    }
}
