/*
 * Checks chat file attachments end to end: three picked files are offered, the executable is
 * refused with the supported-types message, the CSV is removed, and after sending, the backend
 * holds only notes.txt. The preview then opens a chooser to share the file and saves a copy
 * through the document picker, whose bytes must equal the original text.
 */
package art.lazying.aimemo

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

/** In a class of its own, so in a fresh process: its dialog fills in as data loads. */
class ChatAttachmentsTest : ChatTestBase() {
    @Test
    fun attachFilesRemoveOneSendAndPreviewOpenOrSave() {
        TestDocuments.install()
        start()
        val notes = TestDocuments.add("notes.txt", "text/plain", "hello notes".toByteArray())
        val plan = TestDocuments.add("plan.csv", "text/csv", "a,b\n1,2".toByteArray())
        val tool = TestDocuments.add("tool.exe", "application/octet-stream", byteArrayOf(1, 2, 3))
        app.clickDescription("Attach memo or agenda")
        app.click("Files")
        pick(notes, plan, tool)
        app.waitForText("plan.csv", substring = true)
        app.waitForText("Unsupported file: tool.exe. Choose JPEG, PNG, WebP, PDF, plain text, Markdown or CSV (up to 10 MiB each).")
        app.clickDescription("Remove plan.csv")
        app.waitUntil { app.gone("plan.csv", substring = true) }
        send("Here are my notes")
        app.waitForText("Saved as a memo: Here are my notes")
        assertEquals(listOf("notes.txt"), stub.backend.chat.files.values.map { it.first.getString("name") })

        app.click("Preview or save notes.txt", substring = true)
        app.waitForText("Open in another app")
        app.click("Open in another app")
        assertEquals(Intent.ACTION_CHOOSER, nextStartedIntent()?.action)
        app.click("Save a copy")
        // saveDocument answers the picker with an in-memory stream, so the saved copy can be
        // compared byte for byte.
        val saved = app.saveDocument()
        app.waitForText("Copy saved.")
        assertEquals("hello notes", saved.toString())
    }
}
