/*
 * Click handler that quotes a message's reply into the composer through the shared quote routine,
 * handing it the draft, editor, focus, keyboard and notice state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

internal class QuoteReplyAction(
    private val msg: JSONObject,
    private val localValues: PrefsLocalValues,
    private val composerFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val draft: MutableState<String>,
    private val draftEditor: MutableState<TextFieldValue>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // reply = true tells quote that the text came from the reply field; QuoteTextAction passes
        // false for the message's own text.
        quote(localValues, composerFocus, keyboardController, draft, draftEditor, notice, msg.getString("reply"), reply = true)
    }
}
