/*
 * A parameterless callback that performs no action and simply returns Unit.
 */
package art.lazying.aimemo

internal object MemoWorkspaceNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
