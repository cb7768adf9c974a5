package art.lazying.aimemo

import android.app.Activity

private object RecordActivityFilter : (Any?) -> Boolean {
    /**
     * True only for Activity instances; null and other types give false.
     */
    override fun invoke(o: Any?) = o is Activity
}
