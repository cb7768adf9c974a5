/*
 * Stores memo local values as SharedPreferences strings; commit writes the whole batch
 * synchronously, and if that write fails it tries to restore each key's earlier value.
 */
package art.lazying.aimemo

import android.content.SharedPreferences

internal class PrefsLocalValues(
    private val prefs: SharedPreferences,
) : MemoLocalValues {
    override fun get(key: String) = prefs.getString(key, null)

    override fun commit(values: Map<String, String>): Boolean {
        // Snapshot taken before editing, where null marks a key that was absent, so the rollback
        // removes that key instead of writing it.
        val previous = values.keys.associateWith { prefs.getString(it, null) }
        val changed = prefs.edit().apply {
            values.forEach { (key, value) ->
                putString(key, value)
            }
        }.commit()
        // Roll back to the earlier values when the commit fails.
        if (!changed) {
            prefs.edit().apply {
                previous.forEach { (key, value) ->
                    if (value == null) remove(key) else putString(key, value)
                }
            }.commit()
        }
        // The result reflects only the first commit, not the outcome of the rollback.
        return changed
    }
}
