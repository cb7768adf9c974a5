/*
 * Read and write access for the saved language choice, where write reports whether it succeeded.
 */
package art.lazying.aimemo

internal interface LanguagePreferenceStorage {
    fun read(): String?
    fun write(value: String): Boolean
}
