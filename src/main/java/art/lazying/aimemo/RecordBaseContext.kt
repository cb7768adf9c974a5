/*
 * Returns the base context of a ContextWrapper, or null for any other context.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.ContextWrapper

internal object RecordBaseContext : (Context) -> Context? {
    override fun invoke(it: Context): Context? = (it as? ContextWrapper)?.baseContext
}
