/*
 * Checks the chat's decision rules with fixed inputs and no UI; most assertions compare a return
 * value, or the message of a refusal captured through runCatching. Fakes stand in for the playback
 * player and the local key-value storage. This lets the order of calls such as begin, play, recall
 * and remember be observed directly, along with what is kept when a write fails.
 */
package art.lazying.aimemo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * Returns the thrown message, or null when the block completed.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun attachmentTypesSizesAndCopies() {
        assertEquals("image/jpeg", AttachmentPolicy.contentType("photo.JPG", "image/jpg"))
        assertEquals("text/markdown", AttachmentPolicy.contentType("notes.md", "text/plain"))
        assertEquals("text/csv", AttachmentPolicy.contentType("data.csv", "application/octet-stream"))
        assertEquals("Unsupported file extension or file type mismatch: photo.png. ${AttachmentPolicy.SUPPORTED}",
            refusal { AttachmentPolicy.contentType("photo.png", "image/jpeg") })
        assertEquals("Unsupported file: tool.exe. ${AttachmentPolicy.SUPPORTED}", refusal { AttachmentPolicy.contentType("tool.exe", null) })
        assertTrue(refusal { AttachmentPolicy.contentType("../a.txt", "text/plain") }!!.startsWith("Unsupported filename"))
        assertTrue(refusal { AttachmentPolicy.contentType(" a.txt", "text/plain") }!!.startsWith("Unsupported filename"))

        // Zero bytes and anything over MAX_BYTES are refused; the two-argument form checks a size
        // against a given limit, so 11 over 10 fails.
        assertEquals("File is larger than 10 MiB. Choose a smaller file.", refusal { AttachmentPolicy.requireSize(AttachmentPolicy.MAX_BYTES + 1) })
        assertEquals("This file is empty. Choose a file with content.", refusal { AttachmentPolicy.requireSize(0) })
        assertEquals("The downloaded file exceeds the supported size.", refusal { AttachmentPolicy.requireSize(11, 10) })
        val copied = ByteArrayOutputStream()
        // copyBounded returns the number of bytes copied and fails once the input exceeds the
        // limit, here 6 bytes against 5.
        assertEquals(5L, AttachmentPolicy.copyBounded(ByteArrayInputStream(ByteArray(5)), copied, 5))
        assertEquals(5, copied.size())
        assertTrue(runCatching { AttachmentPolicy.copyBounded(ByteArrayInputStream(ByteArray(6)), ByteArrayOutputStream(), 5) }.isFailure)

        // Text with no attachment sends; blank text with one attachment sends only when the last
        // flag is true; one attachment with the flag false, five attachments, or 16,001 characters
        // are refused.
        assertTrue(AttachmentPolicy.canSend("hi", 0, false))
        assertTrue(AttachmentPolicy.canSend(" ", 1, true))
        assertFalse(AttachmentPolicy.canSend(" ", 0, true))
        assertFalse(AttachmentPolicy.canSend("hi", 1, false))
        assertFalse(AttachmentPolicy.canSend("hi", 5, true))
        assertFalse(AttachmentPolicy.canSend("x".repeat(16_001), 0, true))
        // 1536 bytes is 1.5 KiB, shown rounded as 2 KiB, while 1,572,864 bytes keeps one decimal
        // as 1.5 MiB.
        assertEquals("2 KiB", AttachmentPolicy.sizeLabel(1536))
        assertEquals("1.5 MiB", AttachmentPolicy.sizeLabel(1_572_864))
    }

    @Test
    fun largePhotosAreScaledAndKeptOnlyWhenSmaller() {
        // 5120×2560 is halved to 2560×1280, keeping the aspect ratio, and 800×600 is returned
        // unchanged; for 1000, keep holds at 800 but not at 801.
        assertEquals(2560 to 1280, PhotoCompressionPolicy.target(5120, 2560))
        assertEquals(800 to 600, PhotoCompressionPolicy.target(800, 600))
        assertTrue(PhotoCompressionPolicy.keep(1000, 800))
        assertFalse(PhotoCompressionPolicy.keep(1000, 801))
    }

    @Test
    fun onlyRefusalsThatCannotSucceedEndTheOutbox() {
        // A 400 and an IllegalStateException end the outbox entry; 408, 429, 503 and an
        // IOException leave it for retry.
        assertTrue(isTerminalOutboxFailure(MemoApiException(400, "bad")))
        assertTrue(isTerminalOutboxFailure(IllegalStateException()))
        assertFalse(isTerminalOutboxFailure(MemoApiException(408, "timeout")))
        assertFalse(isTerminalOutboxFailure(MemoApiException(429, "slow down")))
        assertFalse(isTerminalOutboxFailure(MemoApiException(503, "down")))
        assertFalse(isTerminalOutboxFailure(java.io.IOException()))
    }

    @Test
    fun keysScrollingAndQuotes() {
        // Enter sends only from a hardware key without Shift and outside text composition.
        assertTrue(hardwareEnterSends(enter = true, shift = false, otherModifier = false, softKeyboard = false, composing = false))
        assertFalse(hardwareEnterSends(enter = true, shift = true, otherModifier = false, softKeyboard = false, composing = false))
        assertFalse(hardwareEnterSends(enter = true, shift = false, otherModifier = false, softKeyboard = true, composing = false))
        assertFalse(hardwareEnterSends(enter = true, shift = false, otherModifier = false, softKeyboard = false, composing = true))
        // With 100 and 8, position 95 counts as at the latest and 90 does not.
        assertTrue(conversationAtLatest(95, 100, 8))
        assertFalse(conversationAtLatest(90, 100, 8))
        // The same first three arguments give opposite answers when the last changes from 100 to
        // 120.
        assertTrue(conversationReaderMovedUp(50, 100, 40, 100))
        assertFalse(conversationReaderMovedUp(50, 100, 40, 120))
        // The quote prefixes each line with "> " under a speaker header and follows any draft
        // after a blank line; a blank quote, or a draft that would grow past the length limit,
        // fails.
        assertEquals("Hi\n\n> AiMemo:\n> a\n> b\n\n", quotedDraft("Hi", "a\nb", assistant = true))
        assertEquals("> You:\n> a\n\n", quotedDraft("", "a", assistant = false))
        assertTrue(runCatching { quotedDraft("", " ", true) }.isFailure)
        assertTrue(runCatching { quotedDraft("x".repeat(15_995), "abc", true) }.isFailure)
    }

    @Test
    fun playbackIsOneRequestAtATime() {
        val players = mutableListOf<String>()
        // Built with true and a factory of fake players that log each play and release.
        val controller = MemoPlaybackController(true) {
            object : MemoPlaybackPlayer {
                override fun play(file: File, completed: () -> Unit, failed: (Exception) -> Unit) { players += "play ${file.name}" }
                override fun release() { players += "release" }
            }
        }
        var cleaned = 0
        // Beginning b makes the first request stale; playing it never reaches a player but runs
        // its cleanup at once, so cleaned is 1 and only "play b" is logged.
        val first = controller.begin("a")!!
        val second = controller.begin("b")!!
        assertFalse(controller.isCurrent(first))
        controller.play(first, File("a"), { cleaned++ }) { }
        assertEquals(1, cleaned)
        controller.play(second, File("b"), { cleaned++ }) { }
        assertEquals(listOf("play b"), players)
        // Recalling b releases its player and runs its cleanup; once in the background, begin
        // refuses with null.
        controller.recall("b")
        assertEquals(listOf("play b", "release"), players)
        assertEquals(2, cleaned)
        controller.setForeground(false)
        assertNull(controller.begin("c"))
    }

    @Test
    fun microphonePermissionBelongsToTheSessionThatAsked() {
        // The gate holds one request at a time: a second session is refused until finish returns
        // the first session's result, and after cancel, finish returns null and a new session may
        // begin.
        val gate = VoicePermissionGate()
        assertTrue(gate.begin("s1", "audio"))
        assertFalse(gate.begin("s2", "dictation"))
        assertEquals(VoicePermissionResult("s1", "audio", true), gate.finish(true))
        assertTrue(gate.begin("s2", "dictation"))
        gate.cancel("s2")
        assertNull(gate.finish(false))
        assertTrue(gate.begin("s3", "audio"))
    }

    @Test
    fun recallsAreKeptAndFiltered() {
        // The fake's commit stores the values only while writable and reports whether it did.
        val values = object : MemoLocalValues {
            val stored = mutableMapOf<String, String>()
            var writable = true
            override fun commit(values: Map<String, String>) = writable.also { if (it) stored.putAll(values) }
            override fun get(key: String) = stored[key]
        }
        val store = RecalledMessageStore(values)
        store.remember(listOf("a"))
        assertTrue(RecalledMessageStore(values).contains("a"))
        val messages = listOf(org.json.JSONObject().put("id", "a"), org.json.JSONObject().put("id", "b"))
        assertEquals(listOf("b"), store.filter(messages).map { it.getString("id") })
        // When commit fails, remember throws but still keeps the id in memory; the next successful
        // remember, even of an empty list, persists it, as a new store reading the same values
        // shows.
        values.writable = false
        assertTrue(runCatching { store.remember(listOf("c")) }.isFailure)
        assertTrue(store.contains("c"))
        values.writable = true
        store.remember(emptyList())
        assertTrue(RecalledMessageStore(values).contains("c"))
    }

    @Test
    fun noticesAreTranslatedByTheirKeys() {
        // A notice is split into known keys, each translated on its own; a pattern key captures
        // its argument, and a translated inner key can itself be the argument of an outer pattern,
        // while unknown text comes back unchanged.
        val keys = setOf(" Refreshing memos; no action will be replayed.", "Could not confirm the change.", "Cannot record: %1\$s",
            "%1\$s (%2\$s). Refresh before trying again.", "AiMemo is temporarily unavailable")
        val seen = mutableListOf<String>()
        val translate: (String, Array<out Any?>) -> String = { key, args -> seen += key; "[" + key.format(*args) + "]" }
        assertEquals("[Could not confirm the change.][ Refreshing memos; no action will be replayed.]",
            UiNoticeFormat.localize("Could not confirm the change. Refreshing memos; no action will be replayed.", keys, translate))
        assertEquals("[Cannot record: busy]", UiNoticeFormat.localize("Cannot record: busy", keys, translate))
        assertEquals("[[AiMemo is temporarily unavailable] (HTTP 503). Refresh before trying again.]",
            UiNoticeFormat.localize("AiMemo is temporarily unavailable (HTTP 503). Refresh before trying again.", keys, translate))
        assertEquals("Unknown text", UiNoticeFormat.localize("Unknown text", keys, translate))
    }
}
