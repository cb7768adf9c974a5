/*
 * Finds the outbox entry that matches a message's id and publishes it through removingPending.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class OpenRemovePendingAction(
    private val prefs: SharedPreferences,
    private val msg: JSONObject,
    private val removingPending: MutableState<JSONObject?>
) : Function0<Unit> {
    override fun invoke() {
        // A missing outbox key parses as an empty array and yields null, while getString throws if
        // any checked entry lacks an id.
        removingPending.value =
            objects(JSONArray(prefs.getString("outbox", "[]"))).firstOrNull { it.getString("id") == msg.getString("id") }
    }

}
