/*
 * Renders a message's reply as plain text; getString throws if the "reply" key is missing.
 */
package art.lazying.aimemo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ReplyTextContent(
    private val msg: JSONObject,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(msg.getString("reply"))
    }
}
