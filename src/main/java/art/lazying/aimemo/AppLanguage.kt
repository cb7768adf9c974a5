/*
 * Holds a language tag together with its autonym.
 */
package art.lazying.aimemo

data class AppLanguage(val tag: String, val autonym: String)
