/*
 * Pairs a memo with the status it had before a change.
 */
package art.lazying.aimemo

import org.json.JSONObject

internal data class MemoUndo(val memo: JSONObject, val previousStatus: String)
