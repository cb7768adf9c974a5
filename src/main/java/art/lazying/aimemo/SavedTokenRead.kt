/*
 * Three outcomes of reading a saved token: nothing stored, a usable token, or an unreadable value.
 */
package art.lazying.aimemo

internal sealed interface SavedTokenRead {
    data object Missing : SavedTokenRead
    data class Available(val token: String) : SavedTokenRead
    data object Unavailable : SavedTokenRead
}
