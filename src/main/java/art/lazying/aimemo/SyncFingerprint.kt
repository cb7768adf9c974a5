/*
 * Joins a JSON object's id, status and reply fields into one string, separated by colons.
 */
package art.lazying.aimemo

import org.json.JSONObject

internal object SyncFingerprint : (JSONObject) -> CharSequence {
    override fun invoke(it: JSONObject) =
        "${it.optString("id")}:${it.optString("status")}:${it.optString("reply")}"
}
