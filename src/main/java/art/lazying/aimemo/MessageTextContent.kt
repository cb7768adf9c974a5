/*
 * Shows a message's text, or a status placeholder while that text is empty.
 */
package art.lazying.aimemo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class MessageTextContent(
    private val msg: JSONObject,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            msg.optString("text")
                .ifEmpty { if (msg.optString("source") == "audio") uiText("Transcribing...") else uiText("Waiting to send...") },
        )
    }
}
