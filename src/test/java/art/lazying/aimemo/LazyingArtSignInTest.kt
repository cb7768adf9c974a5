/*
 * Checks the browser sign-in. Starting it opens a link on the app's host and shows a cancel
 * button, and cancelling returns to the start with no shared login stored. A second attempt is
 * completed by asking the local backend to sign in for that attempt. The redirect it returns is
 * handed to the activity as a view intent.
 */
package art.lazying.aimemo

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * In a class of its own, so in a fresh process: after other tests in the same process, the
 * result handed to the activity left Compose never idle.
 */
@RunWith(RobolectricTestRunner::class)
class LazyingArtSignInTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    @Test
    fun continueWithLazyingArtAndCancel() {
        app.click("Continue with LazyingArt")
        app.waitForText("Cancel sign-in")
        // The opened link's host is checked, and later its attempt parameter ties the browser
        // sign-in to this try.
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
        // Redirects are not followed, so the Location header holding the app's return address can
        // be read.
        browser.instanceFollowRedirects = false
        val handoff = browser.getHeaderField("Location")
        app.activity.deliverNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(handoff)))
        app.waitForText("Settings")
        assertEquals("lin@example.com", TokenStore(appContext).loadUser()?.email)
        // The shared login is cleared after a completed sign-in as well.
        assertNull(TokenStore(appContext).loadSharedLogin())
    }
}
