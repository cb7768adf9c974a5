/*
 * Click handler behind the microphone permission help. Because it implements () -> Unit, an
 * instance can be passed directly as a callback. Each click closes the help. If asking is still
 * allowed, it hands off to requestMicrophone with the requested mode. Otherwise it opens the app's
 * system settings page and shows a notice if that fails.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

/** Requests the microphone or opens the app's system settings from the permission help. */
internal class RecordPermissionAction(
    private val canAsk: Boolean,
    private val mode: String,
    private val permissionHelp: MutableState<String?>,
    private val playback: MemoPlaybackController,
    private val microphonePrefs: SharedPreferences,
    private val requestPermission: (String, String) -> Boolean,
    private val pickerSession: String,
    private val recordMode: MutableState<String?>,
    private val recordingStarting: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The help is cleared before either branch runs, so it closes even when the settings
        // screen cannot be opened.
        permissionHelp.value = null
        if (canAsk) {
            // Passes this session's key and the requested mode, so the result can be matched to
            // this picker session.
            requestMicrophone(
                playback,
                microphonePrefs,
                requestPermission,
                pickerSession,
                recordMode,
                recordingStarting,
                notice,
                mode
            )
        } else {
            // The package: URI built from the app's own package name sends the settings screen to
            // this app's detail page. runCatching catches any exception thrown by startActivity,
            // for example when no activity can handle the intent.
            val result = runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                        Uri.parse("package:${context.packageName}")
                    )
                )
            }
            // The failure is reported to the user through notice and is otherwise swallowed.
            if (result.isFailure) {
                notice.value = "Could not open Android settings."
            }
        }
    }
}
