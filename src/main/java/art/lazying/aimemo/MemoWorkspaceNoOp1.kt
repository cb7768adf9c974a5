/*
 * A parameterless callback that does nothing when invoked and returns Unit.
 */
package art.lazying.aimemo

internal object MemoWorkspaceNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
