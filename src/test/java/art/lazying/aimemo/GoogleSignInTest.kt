/*
 * Checks Google sign-in by answering the activity's sign-in request directly. A canceled result
 * must show the failure text with its result code. An OK result carrying an account must sign in,
 * store a session with the google provider and create the backend user.
 */
package art.lazying.aimemo

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * In a class of its own, so in a fresh process: after other tests in the same process, the
 * result handed to the activity left Compose never idle.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    /**
     * Taps the button, checks the launched activity is SignInHubActivity, then hands the given
     * result back for that same intent.
     */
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
        // expirationTime is in seconds and set one hour past now, so the token is not yet expired.
        val account = GoogleSignInAccount.zab(
            """{"id":"g1","tokenId":"id-token","email":"grace@example.com","displayName":"Grace",
               "expirationTime":${System.currentTimeMillis() / 1000 + 3600},"grantedScopes":[],"obfuscatedIdentifier":"g1"}""",
        )
        googleResult(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Waiting for Settings confirms the signed-in screen is reached.
        app.waitForText("Settings")
        assertEquals("google", TokenStore(appContext).loadUser()?.provider)
        assertEquals("Grace", stub.backend.users.single().displayName)
    }
}
