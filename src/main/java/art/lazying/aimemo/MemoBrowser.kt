/*
 * Turns a JSON array into a list of its objects, and wraps the memo collection browser in a key on
 * prefs and agenda so that changing either throws away its remembered state.
 */
package art.lazying.aimemo

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import org.json.JSONArray
import org.json.JSONObject

/**
 * An empty array gives an empty list, and any element that is not a JSON object makes
 * getJSONObject throw a JSONException.
 */
internal fun memoObjects(array: JSONArray): List<JSONObject> =
    (0 until array.length()).map { array.getJSONObject(it) }

@Composable
fun MemoBrowser(
    api: MemoApi,
    prefs: SharedPreferences,
    localValues: MemoLocalValues,
    agenda: Boolean,
    refresh: Int,
    linkError: String,
    onAskAI: (JSONObject) -> Unit,
    onEdit: (JSONObject) -> Unit
) {
    // A new prefs instance or agenda mode starts the browser with fresh state.
    key(prefs, agenda) {
        MemoCollectionBrowser(api, prefs, localValues, agenda, refresh, linkError, onAskAI, onEdit)
    }
}
