/*
 * A parameterless callback with an empty body that only returns Unit.
 */
package art.lazying.aimemo

internal object MemoWorkspaceNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
