package art.lazying.aimemo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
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
        app.onAllNodesWithText("Password")[0].performTextClearance()
        app.type("Password", "secret")
        app.click("Continue")
        app.waitForText("Settings")
    }

    private fun googleResult(resultCode: Int, data: Intent?) {
        app.click("Continue with Google")
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertTrue(started.intent.component!!.className.endsWith("SignInHubActivity"))
        shadowOf(app.activity).receiveResult(started.intent, resultCode, data)
    }

    @Test
    fun continueWithGoogle() {
        googleResult(Activity.RESULT_CANCELED, null)
        app.waitForText("Google sign-in canceled or failed (resultCode=0).")
        val account = GoogleSignInAccount.zab(
            """{"id":"g1","tokenId":"id-token","email":"grace@example.com","displayName":"Grace",
               "expirationTime":${System.currentTimeMillis() / 1000 + 3600},"grantedScopes":[],"obfuscatedIdentifier":"g1"}""",
        )
        googleResult(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        app.waitForText("Settings")
        assertEquals("google", TokenStore(appContext).loadUser()?.provider)
        assertEquals("Grace", stub.backend.users.single().displayName)
    }

    @Test
    fun continueWithLazyingArtAndCancel() {
        app.click("Continue with LazyingArt")
        app.waitForText("Cancel sign-in")
        val opened = nextStartedIntent()!!.data!!
        assertEquals("aimemo.example", opened.host)
        app.click("Cancel sign-in")
        app.waitForText("Continue with LazyingArt")
        assertNull(TokenStore(appContext).loadSharedLogin())

        app.click("Continue with LazyingArt")
        app.waitForText("Cancel sign-in")
        val attempt = nextStartedIntent()!!.data!!.getQueryParameter("attempt")
        // The browser stand-in signs the user in and answers with the app's return address.
        val browser = URL("http://127.0.0.1:8787/auth/sso/open?attempt=$attempt&email=lin@example.com")
            .openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        val handoff = browser.getHeaderField("Location")
        app.activity.deliverNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(handoff)))
        app.waitForText("Settings")
        assertEquals("lin@example.com", TokenStore(appContext).loadUser()?.email)
        assertNull(TokenStore(appContext).loadSharedLogin())
    }

    @Test
    fun savedSessionIsRestoredKeptOfflineAndDroppedWhenInvalid() {
        val token = app.signedIn(stub.backend)
        app.waitUntil { stub.backend.log.contains("GET /auth/session") }

        stub.backend.stop()
        app.activityRule.scenario.recreate()
        app.waitForText("Connection unavailable. Your session and pending messages are retained.")
        app.waitForText("Settings")
        assertEquals(token, TokenStore(appContext).loadToken())

        stub.backend.start()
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
        app.onAllNodesWithText("Sign out")[1].performClick()
        app.waitForText("Continue with Google")
        app.waitUntil { token !in stub.backend.sessions }
        assertNull(TokenStore(appContext).loadToken())
    }

    @Test
    fun exportAndDeleteMyData() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Your data")
        app.click("Export my data")
        val target = Uri.parse("content://documents/aimemo-export.json")
        val saved = java.io.ByteArrayOutputStream()
        shadowOf(appContext.contentResolver).registerOutputStream(target, saved)
        app.waitUntil { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        app.waitForText("Export saved, including memos and conversations.")
        assertTrue(saved.toString().contains("ada@example.com"))

        app.click("Delete my account")
        app.click("Delete")
        app.waitForText("Continue with Google")
        assertTrue(stub.backend.users.isEmpty())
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
