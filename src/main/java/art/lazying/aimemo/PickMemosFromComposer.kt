/*
 * Closes the composer menu, then starts the memo-picking flow by handing every captured dependency
 * to pickMemos. The MutableState holders are passed as objects, so pickMemos reads and writes the
 * same state the screen observes.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PickMemosFromComposer(
    private val showComposerMenu: MutableState<Boolean>,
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
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before pickMemos runs, so it is already closed whatever that call
        // does.
        showComposerMenu.value = false
        pickMemos(composerBusy, prefs, focusManager, keyboardController, syncing, pendingRefId, referenceFromAt, pickerSaveError, stagedMemoRefs, pickerMemoRefs, showMemoPicker)
    }
}
