/*
 * Click handler that plays one message by passing its id, along with the screen's playback,
 * recording and foreground state, to the shared playMessage routine.
 */
package art.lazying.aimemo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PlayMessageAction(
    private val msg: JSONObject,
    private val recalls: RecalledMessageStore,
    private val playback: MemoPlaybackController,
    private val scope: CoroutineScope,
    private val foreground: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val recordingStarting: MutableState<Boolean>,
    private val context: Context,
    private val api: MemoApi,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The id is read only when clicked, so a message without an "id" key throws here rather
        // than at construction.
        playMessage(recalls, playback, scope, foreground, recording, recordingStarting, context, api, notice, msg.getString("id"))
    }
}
