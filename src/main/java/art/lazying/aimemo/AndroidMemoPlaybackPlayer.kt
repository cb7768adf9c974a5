/*
 * Plays a memo audio file with MediaPlayer, reporting completion or errors through callbacks.
 * release detaches the listeners and frees the player.
 */
package art.lazying.aimemo

import android.media.MediaPlayer

import java.io.File
import java.io.IOException

internal class AndroidMemoPlaybackPlayer : MemoPlaybackPlayer {
    private var player: MediaPlayer? = null

    override fun play(file: File, completed: () -> Unit, failed: (Exception) -> Unit) {
        val player = MediaPlayer().also { this.player = it }
        player.setOnCompletionListener { completed() }
        player.setOnErrorListener { _, what, extra ->
            failed(IOException("Audio playback failed ($what/$extra)"))
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion listener.
            true
        }
        player.setDataSource(file.absolutePath)
        // prepare is synchronous; its exceptions reach the caller of play rather than the failed
        // callback.
        player.prepare()
        player.start()
    }

    override fun release() {
        val player = this.player ?: return
        // The field is cleared first so a second release returns early. The finally block frees
        // the player even if removing a listener throws.
        this.player = null
        try {
            player.setOnCompletionListener(null)
            player.setOnErrorListener(null)
        } finally {
            player.release()
        }
    }
}
