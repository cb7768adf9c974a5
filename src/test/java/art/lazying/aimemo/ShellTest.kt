/*
 * Runs the real app shell against the stub backend. It covers account creation, sign-in errors,
 * keeping a saved session offline and dropping it once the server no longer knows it, sign-out,
 * data export and deletion, back navigation in settings, and the help links. Each test drives the
 * UI through the app rule, then checks TokenStore or the stub's users, sessions and log.
 */
package art.lazying.aimemo

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 makes the stub the outer rule, so the backend is up before the app rule starts and
     * stays up until after it ends.
     */
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    @Test
    fun createAccountLandsOnTheTabs() {
        app.click("Create account")
        app.type("Email", "new@example.com")
        app.type("Password", "pw")
        app.type("Name", "New")
        // Presses the second node labelled Create account; the first was pressed to open the form.
        app.onAllNodesWithText("Create account")[1].performClick()
        app.waitForText("Settings")
        assertEquals("New", TokenStore(appContext).loadUser()?.displayName)
        assertEquals("new@example.com", stub.backend.users.single().email)
    }

    @Test
    fun signInRefusesAWrongPasswordAndAnEmptyField() {
        stub.backend.createUser("ada@example.com", "secret", "Ada", "password")
        app.click("Continue")
        app.waitForText("Email and password are required.")
        app.type("Email", "ada@example.com")
        app.type("Password", "wrong")
        app.click("Continue")
        app.waitForText("Incorrect email or password.")
        assertNull(TokenStore(appContext).loadToken())
        // The failed attempt leaves the wrong password in the field, so it is cleared before the
        // right one is typed.
        app.onAllNodesWithText("Password")[0].performTextClearance()
        app.type("Password", "secret")
        app.click("Continue")
        app.waitForText("Settings")
    }

    @Test
    fun savedSessionIsRestoredKeptOfflineAndDroppedWhenInvalid() {
        val token = app.signedIn(stub.backend)
        app.waitUntil { stub.backend.log.contains("GET /auth/session") }

        // With the backend stopped, recreating the activity repeats the session check. The app
        // shows the offline notice, keeps the token and still opens the tabs.
        stub.backend.stop()
        app.activityRule.scenario.recreate()
        app.waitForText("Connection unavailable. Your session and pending messages are retained.")
        app.waitForText("Settings")
        assertEquals(token, TokenStore(appContext).loadToken())

        stub.backend.start()
        // Clearing the stub's sessions makes the saved token unknown, so the next check returns to
        // sign-in and deletes the token.
        stub.backend.sessions.clear()
        app.activityRule.scenario.recreate()
        app.waitForText("Continue with Google")
        assertNull(TokenStore(appContext).loadToken())
    }

    @Test
    fun signOutEndsTheSession() {
        val token = app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Account")
        app.click("Sign out")
        app.waitForText("Sign out of AiMemo?")
        // The second Sign out node confirms in the dialog.
        app.onAllNodesWithText("Sign out")[1].performClick()
        app.waitForText("Continue with Google")
        // Polled, because the server-side end of the session may land after the screen has
        // changed.
        app.waitUntil { token !in stub.backend.sessions }
        assertNull(TokenStore(appContext).loadToken())
    }

    @Test
    fun exportAndDeleteMyData() {
        app.signedIn(stub.backend)
        val user = stub.backend.users.single()
        stub.backend.memos.create(user, "Renew passport", "Before March")
        stub.backend.chat.of(user) += JSONObject().put("text", "Buy stamps").put("reply", "Saved as a memo: Buy stamps")
        app.click("Settings")
        app.click("Your data")
        app.click("Export my data")
        val saved = app.saveDocument()
        app.waitForText("Export saved, including memos and conversations.")
        val export = saved.toString()
        assertTrue(export.contains("ada@example.com"))
        assertTrue(export.contains("Renew passport"))
        assertTrue(export.contains("Buy stamps"))

        app.click("Delete my account")
        app.click("Delete")
        app.waitForText("Continue with Google")
        assertTrue(stub.backend.users.isEmpty())
    }

    @Test
    fun backOnASettingsPageReturnsToTheOverview() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Your data")
        app.waitForText("Export my data")
        // Back on a sub-page must return to the settings overview without finishing the activity.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitForText("Plans & purchases")
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun helpLinksOpenTheirAddresses() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Help & legal")
        app.click("Terms of service")
        assertEquals("https://notes-app.example/terms.html", nextStartedIntent()?.dataString)
        app.click("support@notes.example")
        assertEquals("mailto:support@notes.example", nextStartedIntent()?.dataString)
    }
}
