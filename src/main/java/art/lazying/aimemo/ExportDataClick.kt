/*
 * Starts an account data export. It marks data work busy and clears the status, then fetches the
 * export JSON in the given scope. The JSON is kept in exportJson and the save launcher opens with
 * a suggested file name. A failure shows its message or a fallback as an error.
 */
package art.lazying.aimemo

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportDataClick(
    private val scope: CoroutineScope,
    private val dataBusy: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val repo: AuthRepository,
    private val token: String,
    private val saveExport: ManagedActivityResultLauncher<String, Uri?>,
    private val exportJson: MutableState<String?>,
    private val statusIsError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dataBusy.value = true
        statusMessage.value = null
        scope.launch {
            try {
                // The export is fetched before the save picker is opened.
                val json = repo.exportAccount(token)
                // The JSON is stored before the launcher opens, so the value is already set when
                // the picker appears.
                exportJson.value = json
                saveExport.launch("aimemo-export.json")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                statusMessage.value = e.message ?: "Could not export your data. Please try again."
                statusIsError.value = true
            } finally {
                // Busy is cleared once the picker has been asked to open, not when the file is
                // written.
                dataBusy.value = false
            }
        }
    }
}
