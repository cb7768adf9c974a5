package art.lazying.aimemo

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    private fun openAccount() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Account")
        app.waitForText("LazyingArt login not linked.")
    }

    /** Confirms linking; returns the attempt of the browser page the app opened. */
    private fun connect(): String {
        app.click("Connect LazyingArt")
        app.waitForText("Keep AiMemo account?")
        app.click("Connect LazyingArt", last = true)
        return browserAttempt()
    }

    private fun browserAttempt(): String {
        var started: Intent? = null
        app.waitUntil { (started ?: nextStartedIntent().also { started = it }) != null }
        val opened = started!!.data!!
        assertEquals("https://auth.maplecrest.example/auth/maplecrest/open", opened.buildUpon().clearQuery().build().toString())
        return opened.getQueryParameter("attempt")!!
    }

    /** The browser stand-in signs in to the LazyingArt login and the app gets its handoff. */
    private fun returnFromBrowser(attempt: String, email: String) {
        val browser = URL("http://127.0.0.1:8787/auth/maplecrest/open?attempt=$attempt&email=$email").openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        app.activity.deliverNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))))
    }

    @Test
    fun linkALazyingArtLoginThroughTheBrowser() {
        openAccount()
        returnFromBrowser(connect(), "ada@lazying.art")
        app.waitForText("LazyingArt login linked. Your AiMemo account and plan are unchanged.")
        app.waitForText("LazyingArt login linked.")
        assertEquals(stub.backend.users.single().id, stub.backend.link.links["ada@lazying.art"])
        assertNull(TokenStore(appContext).loadAccountLink())
    }

    @Test
    fun cancelAPendingLinkAndItsHandoffIsIgnored() {
        openAccount()
        val attempt = connect()
        assertTrue(TokenStore(appContext).loadAccountLink() != null)
        app.click("Waiting for LazyingArt")
        app.waitForText("Linking cancelled on this device.", substring = true)
        assertNull(TokenStore(appContext).loadAccountLink())
        returnFromBrowser(attempt, "ada@lazying.art")
        app.waitForIdle()
        assertTrue(app.gone("LazyingArt login linked. Your AiMemo account and plan are unchanged."))
        assertTrue(stub.backend.link.links.isEmpty())
    }

    @Test
    fun aLoginThatOpensAnotherAccountIsNotLinked() {
        stub.backend.createUser("lin@lazying.art", null, "Lin", "lazyingart")
        openAccount()
        returnFromBrowser(connect(), "lin@lazying.art")
        app.waitForText("This login already opens a separate account.", substring = true)
        app.waitForText("Connect LazyingArt")
        assertTrue(stub.backend.link.links.isEmpty())
        assertNull(TokenStore(appContext).loadAccountLink())
    }

    @Test
    fun aLinkThatNeedsReverificationAsksForThePasswordFirst() {
        openAccount()
        stub.backend.link.requireReauthentication(stub.backend.users.single())
        app.click("Refresh link status")
        app.waitForText("Confirm this AiMemo account's original sign-in method to connect LazyingArt.", substring = true)
        app.click("Connect LazyingArt")
        app.click("Connect LazyingArt", last = true)
        app.waitForText("Confirm original sign-in")
        assertNull(nextStartedIntent())
        app.type("Password", "wrong")
        app.click("Verify password")
        app.waitForText("Could not verify this account.", substring = true)
        app.type("Password", "secret")
        app.click("Verify password")
        returnFromBrowser(browserAttempt(), "ada@lazying.art")
        app.waitForText("LazyingArt login linked. Your AiMemo account and plan are unchanged.")
    }
}
