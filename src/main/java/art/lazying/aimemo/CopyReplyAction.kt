/*
 * Copies a message's reply to the clipboard, then posts a "Copied" notice through shared state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject

internal class CopyReplyAction(
    private val clipboard: ClipboardManager,
    private val msg: JSONObject,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // getString throws when the message has no "reply" key, so no notice is posted in that
        // case.
        clipboard.setText(AnnotatedString(msg.getString("reply")))
        notice.value = "Copied"
    }
}
