/*
 * Factory that builds a new AndroidMemoPlaybackPlayer each time it is invoked.
 */
package art.lazying.aimemo

internal object AndroidPlaybackFactory : () -> MemoPlaybackPlayer {
    override fun invoke() = AndroidMemoPlaybackPlayer()
}
