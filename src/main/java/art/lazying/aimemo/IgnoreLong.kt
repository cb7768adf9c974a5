/*
 * Accepts a Long callback argument and discards it without doing anything else.
 */
package art.lazying.aimemo

internal object IgnoreLong : (Long) -> Unit {
    override fun invoke(ignored: Long) = Unit
}
