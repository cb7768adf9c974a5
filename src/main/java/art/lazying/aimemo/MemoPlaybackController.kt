/*
 * Keeps at most one selected playback request and its active player, and allows playback only
 * while in the foreground and not closed. begin stops any earlier playback and selects a new
 * request. play starts only if that request is still current. cancel, recall, setForeground(false)
 * and close all go through stop, which releases the player and runs its cleanup. Requests are
 * compared by identity, so an old request for the same message id is rejected.
 */
package art.lazying.aimemo

import java.io.File

internal class MemoPlaybackController(
    private var foreground: Boolean,
    private val createPlayer: () -> MemoPlaybackPlayer,
) {
    class Request(val messageId: String)

    private var closed = false
    private var selected: Request? = null
    private var playing: Playing? = null

    fun begin(messageId: String): Request? {
        if (closed || !foreground) return null
        stop()
        return Request(messageId).also { selected = it }
    }

    fun isCurrent(request: Request) = !closed && foreground && selected === request

    fun play(
        request: Request,
        file: File,
        cleanup: () -> Unit = {},
        failed: (Exception) -> Unit,
    ) {
        // A stale request gets its cleanup run right away, since no playback will take it over.
        if (!isCurrent(request)) {
            runCatching(cleanup)
            return
        }
        // Once set, the cleanup is owned by the active playback and run by stop().
        var transferred = false
        try {
            val player = createPlayer()
            // Playing is stored before play starts, so a stop during or after play still releases
            // the player.
            playing = Playing(player, cleanup)
            transferred = true
            player.play(
                file = file,
                completed = { cancel(request) },
                failed = { error -> if (cancel(request)) failed(error) },
            )
        } catch (error: Exception) {
            // If createPlayer threw, the cleanup was never handed over, so it runs here.
            if (!transferred) runCatching(cleanup)
            if (cancel(request)) failed(error)
        }
    }

    fun cancel(request: Request): Boolean {
        if (selected !== request) return false
        stop()
        return true
    }

    fun recall(messageId: String) {
        if (selected?.messageId == messageId) stop()
    }

    fun stop() {
        selected = null
        val active = playing ?: return
        playing = null
        // Each step is wrapped separately, so a failing release still lets the cleanup run.
        runCatching { active.player.release() }
        runCatching(active.cleanup)
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) stop()
    }

    fun close() {
        closed = true
        stop()
    }

    private class Playing(val player: MemoPlaybackPlayer, val cleanup: () -> Unit)
}
