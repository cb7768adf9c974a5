/*
 * Click handler that quotes a message's own text into the composer through the shared quote
 * routine, handing it the draft, editor, focus, keyboard and notice state.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

internal class QuoteTextAction(
    private val msg: JSONObject,
    private val localValues: PrefsLocalValues,
    private val composerFocus: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val draft: MutableState<String>,
    private val draftEditor: MutableState<TextFieldValue>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // reply = false tells quote that the text came from the message body; QuoteReplyAction
        // passes true for the reply field.
        quote(localValues, composerFocus, keyboardController, draft, draftEditor, notice, msg.getString("text"), reply = false)
    }
}
