/*
 * Handles each edit of the draft text field. It stores the full editor value, keeps the plain text
 * in draftState and in preferences under "draft", and opens the memo picker when a single "@" has
 * just been typed at the start of the draft or after whitespace.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The instance itself is the text field's change callback. composerBusy is a plain Boolean copied
 * at construction, so it keeps that value until a new handler is built. The MutableState holders
 * are read and written when each edit arrives.
 */
internal class DraftEditorChangeHandler(
    private val prefs: SharedPreferences,
    private val draftEditorState: MutableState<TextFieldValue>,
    private val draftState: MutableState<String>,
    private val composerBusy: Boolean,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val syncingState: MutableState<Boolean>,
    private val pendingRefIdState: MutableState<String?>,
    private val referenceFromAtState: MutableState<Boolean>,
    private val pickerSaveErrorState: MutableState<String?>,
    private val stagedMemoRefsState: MutableState<List<MemoReference>>,
    private val pickerMemoRefsState: MutableState<List<MemoReference>>,
    private val showMemoPickerState: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // The full value, including selection and composition, goes back to the editor first so
        // the field shows the edit.
        draftEditorState.value = value
        val text = value.text
        // A freshly typed "@" at the start or after whitespace opens the memo picker.
        val opensReferencePicker =
            text.length > draftState.value.length &&
                text.endsWith("@") &&
                (text.length == 1 || text[text.lastIndex - 1].isWhitespace())
        draftState.value = text
        // The draft is saved on every edit. apply() writes it in the background rather than
        // blocking typing.
        prefs.edit().putString("draft", text).apply()
        if (opensReferencePicker) {
            // The draft is saved before the picker opens, so the stored draft already contains the
            // "@". fromAt = true marks this call as coming from typing.
            pickMemos(
                composerBusy,
                prefs,
                focusManager,
                keyboardController,
                syncingState,
                pendingRefIdState,
                referenceFromAtState,
                pickerSaveErrorState,
                stagedMemoRefsState,
                pickerMemoRefsState,
                showMemoPickerState,
                fromAt = true,
            )
        }
    }
}
