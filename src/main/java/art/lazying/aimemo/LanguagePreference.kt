/*
 * Holds the normalized language choice and updates it in memory only after storage accepts the
 * write.
 */
package art.lazying.aimemo

internal class LanguagePreference(private val storage: LanguagePreferenceStorage) {
    var choice: String = AppLocalePolicy.savedChoice(storage.read())
        private set

    fun select(value: String): Boolean {
        val saved = AppLocalePolicy.savedChoice(value)
        if (!storage.write(saved)) return false
        choice = saved
        return true
    }
}
