/*
 * Copies an attachment to a user-chosen URI on the IO dispatcher, keeping a busy flag set while it
 * runs and reporting success or failure as text.
 */
package art.lazying.aimemo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    file: File,
    errorState: MutableState<String>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            copyAttachment(context, uri, file)
        }
        errorState.value = "Copy saved."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorState.value = error.message ?: "Could not save this file"
    } finally {
        busy.value = false
    }
}
