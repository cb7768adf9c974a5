/*
 * Drives the chat screen end to end through the Compose test rule against the stub backend. Each
 * test signs in, usually through start, which also allows AI, then acts by visible text or content
 * description. It then waits for on-screen text or checks the backend's stored chat rows, reports
 * or request log. Backend stop and start calls bracket the steps that must queue or fail. Every
 * wait follows the action meant to trigger it, so a step that never happens fails by timeout.
 */
package art.lazying.aimemo

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@OptIn(ExperimentalTestApi::class)
class ChatTest : ChatTestBase() {
    @Test
    fun allowAiThenSendWithTheButtonAndEnter() {
        // Signs in without start, so AI is not yet allowed and the consent button shows; user must
        // be set here because chat and draft read it.
        app.signedIn(stub.backend)
        user = stub.backend.users.single()
        app.click("Allow AI and speech processing")
        app.waitForText("Allowed")
        // Sending an empty draft is refused with a hint.
        app.clickDescription("Send message")
        app.waitForText("Enter a message or select supported files. File sending requires the updated server.")

        // With the backend stopped the message waits in a queue; the 20 second timeout covers the
        // resend after start.
        stub.backend.stop()
        send("Buy milk\nand bread")
        app.waitForText("Waiting to send...")
        stub.backend.start()
        app.waitForText("Saved as a memo: Buy milk", timeout = 20_000)

        app.type("Message", "Call mom")
        // Pressing Enter on the first node holding the typed text sends the draft, as the button
        // does.
        app.onAllNodesWithText("Call mom")[0].performKeyInput { pressKey(Key.Enter) }
        app.waitForText("Saved as a memo: Call mom")

        // 16001 characters is one over the 16000 limit quoted in the error, so the send is refused
        // and the draft kept.
        app.type("Message", "x".repeat(16_001))
        app.clickDescription("Send message")
        app.waitForText("Message is too long (16001/16000). Your draft is kept; shorten it before sending.")

        // Both sent messages must now be listed as memos.
        app.click("Memos")
        app.waitForText("Buy milk")
        app.waitForText("Call mom")
    }

    @Test
    fun earlierMessagesAndGoToLatest() {
        // Created before start so seeded rows exist on first load; start keeps an already set
        // user.
        user = stub.backend.createUser("ada@example.com", "secret", "Ada", "password")
        (0 until 25).forEach { seed("Message %02d".format(it), it) }
        start()
        app.waitForText("Message 24")
        // Only the latest rows are shown at first; Message 04 appears only after loading earlier
        // messages.
        assertTrue(app.gone("Message 04"))
        app.click("Earlier messages")
        app.waitForText("Message 00")

        // Swiping down on the first scrollable node moves away from the newest end, which brings
        // up the go-to-latest button.
        app.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        app.waitForText("Go to latest message")
        // A row at minute 40 arrives while scrolled away, so the button announces new messages;
        // the long timeout covers the next refresh.
        seed("Fresh news", 40)
        app.waitForText("New messages. Go to latest message", timeout = 20_000)
        app.click("New messages. Go to latest message")
        // Substring matching checks that neither button text is left.
        app.waitUntil { app.gone("Go to latest message", substring = true) }
    }

    @Test
    fun recordAndSendAVoiceMessageThenPlayIt() {
        start()
        grantMicrophone()
        // MediaInfo(1000, 0) gives every recording a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        app.clickDescription("Record audio message for your assistant")
        app.waitForText("Recording voice message. Tap Stop to send.")
        app.clickDescription("Send audio message")
        // Waits for the sent voice message, whose text starts with Voice note of.
        app.waitForText("Voice note of", substring = true, timeout = 20_000)
        app.click("Play")
        // Play must fetch the recording from the voice endpoint; no error text means playback did
        // not fail.
        app.waitUntil { stub.backend.log.any { it.startsWith("GET /api/voice?id=") } }
        assertTrue(app.gone("Could not play this recording. Try again."))
    }

    @Test
    fun dictationLandsInTheDraft() {
        start()
        grantMicrophone()
        // Dictation is reached through the attach menu.
        app.clickDescription("Attach memo or agenda")
        app.click("Dictate")
        app.waitForText("Dictating. Stop, then review the transcript before sending.")
        app.clickDescription("Finish voice typing")
        // Finishing writes the transcript into the stored draft, read through draft().
        app.waitUntil(20_000) { draft().startsWith("Voice note of") }
        // Dictation leaves one chat row, kept so its status can be changed directly.
        val dictation = chat.single()
        val transcript = draft()
        app.click("Add to draft")
        // Add to draft appends the transcript again after a space, so the draft holds it twice.
        app.waitUntil { draft() == "$transcript $transcript" }
        // Marking the row failed brings up the retry button, and retrying must return it to
        // completed.
        dictation.put("status", "failed")
        app.click("Retry voice typing", timeout = 20_000)
        app.waitUntil { dictation.getString("status") == "completed" }
        app.click("Delete voice draft")
        app.waitForText("Delete this voice draft?")
        // last picks the dialog's confirm button rather than the entry with the same text.
        app.click("Delete voice draft", last = true)
        app.waitForText("Voice draft deleted. Your message text is unchanged.")
        // Deleting the voice draft removes its chat row.
        assertTrue(chat.isEmpty())
    }

    @Test
    fun microphoneIsAskedOnFirstUseAndDeniedShowsTheHelp() {
        start()
        app.clickDescription("Record audio message for your assistant")
        // The first record tap requests RECORD_AUDIO; the wait covers the request arriving after
        // the tap.
        app.waitUntil { shadowOf(app.activity).lastRequestedPermission != null }
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // -1 is PackageManager.PERMISSION_DENIED, so this answers with a denial and the microphone
        // help appears.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        app.waitForText("Microphone access")
        app.click("Open app settings")
        // Open app settings must launch the application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedIntent()?.action)
    }

    @Test
    fun recallRemoveRetryUploadAndRetryAMessage() {
        user = stub.backend.createUser("ada@example.com", "secret", "Ada", "password")
        seed("Sent before", 1)
        // The failed row has an empty reply, which makes it the target of Retry.
        val failed = seed("Went wrong", 2, reply = "", status = "failed")
        start()
        app.clickDescription("More message options")
        app.click("Recall message")
        app.waitForText("Recall this message?")
        // last picks the confirm button inside the dialog.
        app.click("Recall message", last = true)
        app.waitForText("Message recalled. Previously saved memos are unchanged.")
        assertTrue(app.gone("Sent before"))

        // Retry resends the failed message and the backend completes it.
        app.click("Retry")
        app.waitUntil { failed.getString("status") == "completed" }
        app.waitForText("Saved as a memo: Went wrong")

        // With the backend stopped Never mind stays pending, which offers Remove.
        stub.backend.stop()
        send("Never mind")
        app.click("Remove")
        app.waitForText("Remove pending message?")
        app.click("Remove", last = true)
        app.waitUntil { app.gone("Never mind") }
        stub.backend.start()

        // Installs picked-file support; with uploads refused the send fails, and Retry upload
        // succeeds once they are accepted again.
        TestDocuments.install()
        stub.backend.chat.refuseUploads = true
        app.clickDescription("Attach memo or agenda")
        app.click("Files")
        pick(TestDocuments.add("a.txt", "text/plain", "abc".toByteArray()))
        app.waitForText("a.txt", substring = true)
        send("With a file")
        app.waitForText("File sending is unavailable on this server.", timeout = 20_000)
        stub.backend.chat.refuseUploads = false
        app.click("Retry upload")
        app.waitForText("Saved as a memo: With a file", timeout = 20_000)
    }

    @Test
    fun copyQuoteAndReport() {
        user = stub.backend.createUser("ada@example.com", "secret", "Ada", "password")
        // reply sets the AI response text that is quoted later.
        seed("Plan the week", 1, reply = "Here is a plan")
        start()
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
        app.clickDescription("More message options")
        app.click("Copy message")
        app.waitForText("Copied")
        // Copy puts only the user's own message on the clipboard.
        assertEquals("Plan the week", clipboard.primaryClip!!.getItemAt(0).text.toString())
        app.clickDescription("More response options")
        app.click("Quote AI response in draft")
        app.waitForText("Quote added to your draft. Review it before sending.")
        // A quote starts with an author line, and every line is prefixed with >.
        app.waitForText("> AiMemo:\n> Here is a plan", substring = true)
        app.clickDescription("More response options")
        app.click("Report")
        app.type("What is wrong?", "Not helpful")
        app.click("Send report")
        app.waitForText("Report saved for review. Thank you.")
        // The typed reason reaches the backend unchanged.
        assertEquals("Not helpful", stub.backend.chat.reports.single().getString("reason"))
    }

    @Test
    fun aiTurnedOffFromTheCardRefusesToSend() {
        start()
        // start allowed AI, so the card's label reads Allowed.
        app.click("Manage AI permission: Allowed")
        app.click("Turn off AI processing")
        // Waits until the backend has withdrawn permission before sending.
        app.waitUntil { !stub.backend.chat.allowed(user) }
        send("Hello")
        app.waitForText("Allow AI and speech processing first.")
        // The refusal stores no chat row.
        assertTrue(chat.isEmpty())
    }
}
