/*
 * Predicate that returns true only for Activity instances; null and other objects give false.
 */
package art.lazying.aimemo

import android.app.Activity

internal object RecordActivityFilter : (Any?) -> Boolean {
    override fun invoke(o: Any?) = o is Activity
}
