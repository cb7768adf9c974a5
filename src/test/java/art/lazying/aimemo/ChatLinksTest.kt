/*
 * Checks memo links in chat: two memos are linked, one is removed, and it is re-added by typing @
 * in the message. Posting then fails on the stub backend, so the send stays pending. Tapping
 * Groceries in the review leaves one linked memo, so after the retry only Trip has the message
 * appended.
 */
package art.lazying.aimemo

import org.junit.Assert.assertTrue
import org.junit.Test

/** In a class of its own, so in a fresh process: its dialog fills in as data loads. */
class ChatLinksTest : ChatTestBase() {
    @Test
    fun linkMemosRemoveALinkAndReviewThePendingOnes() {
        start()
        stub.backend.memos.create(user, "Groceries", "milk")
        stub.backend.memos.create(user, "Trip", "tickets")
        app.clickDescription("Attach memo or agenda")
        app.click("Reference memo")
        app.click("Groceries")
        app.click("Trip")
        app.click("Save links")
        app.clickDescription("Remove link to Trip")
        app.waitUntil { app.gone("Trip") }
        app.type("Message", "Add eggs @")
        app.click("Trip")
        app.click("Save links")
        app.waitForText("Trip")

        // The stub refuses this route until the set is cleared, which keeps the message pending
        // for review.
        stub.backend.unavailable += "POST /api/messages"
        send("Add eggs")
        app.click("Review links")
        app.click("Groceries", last = true)
        app.click("Save links")
        app.waitForText("Memo links reviewed. Tap Retry upload to send.")
        stub.backend.unavailable.clear()
        app.click("Retry upload")
        app.waitForText("Updated 1 linked memo(s).", timeout = 20_000)
        assertTrue(stub.backend.memos.of(user).first { it.getString("title") == "Trip" }.getString("content").endsWith("Add eggs"))
    }
}
