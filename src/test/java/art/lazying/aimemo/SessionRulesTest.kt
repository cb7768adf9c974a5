/*
 * Checks the session rules one by one. It covers when a server reply rejects a stored session,
 * when a restored session and a saved token are accepted, how the login return link is parsed, how
 * long an attempt stays fresh, and that failures keep the server's own text.
 */
package art.lazying.aimemo

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @get:Rule
    val stub = StubBackendRule()

    @Test
    fun onlyAJson401WithAKnownTextRejectsTheSession() {
        val body = """{"error":"invalid token"}"""
        assertTrue(authoritativeSessionRejection(401, "Application/JSON; charset=utf-8", body))
        assertFalse(authoritativeSessionRejection(403, "application/json", body))
        assertFalse(authoritativeSessionRejection(401, "text/html", body))
        assertFalse(authoritativeSessionRejection(401, "application/json", """{"error":"Invalid Token"}"""))
        assertFalse(authoritativeSessionRejection(401, "application/json", """{"error":1}"""))
        assertFalse(authoritativeSessionRejection(401, "application/json", "not json"))
    }

    @Test
    fun restoredSessionAndSavedToken() {
        val response = AuthResponse("t", User("u1", null, null, "password"))
        // A null expected id accepts any account, a matching id accepts, and a different id or a
        // blank token refuses.
        assertTrue(acceptsRestoredSession(null, response))
        assertTrue(acceptsRestoredSession("u1", response))
        assertFalse(acceptsRestoredSession("u2", response))
        assertFalse(acceptsRestoredSession(null, response.copy(accessToken = " ")))
        assertEquals(SavedTokenRead.Missing, readSavedToken { null })
        // Only a null read counts as Missing; an empty result and a thrown error both become
        // Unavailable.
        assertEquals(SavedTokenRead.Unavailable, readSavedToken { "" })
        assertEquals(SavedTokenRead.Unavailable, readSavedToken { error("keystore") })
        assertEquals(SavedTokenRead.Available("t"), readSavedToken { "t" })
    }

    @Test
    fun handoffParserAndFreshness() {
        // The key is 43 characters. One extra character, a query part, user info, a port or
        // another scheme each make the parser return null.
        val key = "a".repeat(42) + "_"
        assertEquals(key, sharedLoginHandoff("aimemo://auth/complete#handoff=$key"))
        assertNull(sharedLoginHandoff("aimemo://auth/complete#handoff=${key}x"))
        assertNull(sharedLoginHandoff("aimemo://auth/complete?x=1#handoff=$key"))
        assertNull(sharedLoginHandoff("aimemo://evil@auth/complete#handoff=$key"))
        assertNull(sharedLoginHandoff("aimemo://auth:1/complete#handoff=$key"))
        assertNull(sharedLoginHandoff("https://auth/complete#handoff=$key"))
        assertNull(sharedLoginHandoff(null))
        // An attempt is fresh while now minus start is under 600,000. Here 600,999 minus 1,000
        // gives 599,999 and passes, 601,000 gives exactly 600,000 and fails, and a start after now
        // fails.
        assertTrue(sharedLoginAttemptFresh(1_000, 600_999))
        assertFalse(sharedLoginAttemptFresh(1_000, 601_000))
        assertFalse(sharedLoginAttemptFresh(2_000, 1_000))
    }

    @Test
    fun failuresCarryTheServersText() = runBlocking {
        val repo = AuthRepository(appContext)
        val login = runCatching { repo.login("nobody@example.com", "x") }.exceptionOrNull() as HttpFailure
        assertEquals(401, login.status)
        assertEquals("Incorrect email or password.", login.message)
        // A wrong password is also a 401, but unlike the session check's invalid token reply it
        // does not mark the session invalid.
        assertFalse(login.invalidSession)
        val session = runCatching { repo.session("gone") }.exceptionOrNull() as HttpFailure
        assertEquals("invalid token", session.message)
        assertTrue(session.invalidSession)
        val api = MemoApi(appContext, "gone")
        val memo = runCatching { api.request("/auth/session") }.exceptionOrNull() as MemoApiException
        assertEquals(401, memo.code)
        assertEquals("invalid token", memo.message)
    }
}
