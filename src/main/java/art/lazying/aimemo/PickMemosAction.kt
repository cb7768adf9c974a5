/*
 * Turns a message into a no-argument click handler that opens the memo picker through pickMemos.
 * It passes every captured state holder through unchanged, with the message's id as the last
 * argument.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

internal class PickMemosAction(
    private val msg: JSONObject,
    private val composerBusy: Boolean,
    private val prefs: SharedPreferences,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val syncing: MutableState<Boolean>,
    private val pendingRefId: MutableState<String?>,
    private val referenceFromAt: MutableState<Boolean>,
    private val pickerSaveError: MutableState<String?>,
    private val stagedMemoRefs: MutableState<List<MemoReference>>,
    private val pickerMemoRefs: MutableState<List<MemoReference>>,
    private val showMemoPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        pickMemos(
            composerBusy,
            prefs,
            focusManager,
            keyboardController,
            syncing,
            pendingRefId,
            referenceFromAt,
            pickerSaveError,
            stagedMemoRefs,
            pickerMemoRefs,
            showMemoPicker,
            msg.getString("id")
        )
    }

}
