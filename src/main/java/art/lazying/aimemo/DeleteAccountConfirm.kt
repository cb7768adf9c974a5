/*
 * Handles a confirmed account deletion: it closes the dialog, marks data work busy and clears the
 * old status, then deletes the account in the given scope. Success calls onSignOut, and a failure
 * shows the exception's message or a fallback as an error. Busy is cleared either way.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAccountConfirm(
    private val scope: CoroutineScope,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val dataBusy: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val repo: AuthRepository,
    private val token: String,
    private val onSignOut: () -> Unit,
    private val statusIsError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        dataBusy.value = true
        statusMessage.value = null
        scope.launch {
            try {
                repo.deleteAccount(token)
                onSignOut()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as an
                // error.
                throw e
            } catch (e: Exception) {
                statusMessage.value = e.message ?: "Could not delete your account. Please try again."
                statusIsError.value = true
            } finally {
                dataBusy.value = false
            }
        }
    }
}
