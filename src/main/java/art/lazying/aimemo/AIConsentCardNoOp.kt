/*
 * Boolean callback that ignores its argument and does nothing at all.
 */
package art.lazying.aimemo

internal object AIConsentCardNoOp : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
