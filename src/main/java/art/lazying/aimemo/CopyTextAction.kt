/*
 * Copies a message's own text to the clipboard, then posts a "Copied" notice through shared state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject

internal class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val msg: JSONObject,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // getString throws when the message has no "text" key, so the notice line is never reached
        // then.
        clipboard.setText(AnnotatedString(msg.getString("text")))
        notice.value = "Copied"
    }
}
