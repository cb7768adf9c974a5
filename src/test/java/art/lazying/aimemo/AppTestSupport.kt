/*
 * Shared test helpers: a rule giving each test a stub key store and a freshly started stub
 * backend, the Compose rule for MainActivity, and AppRule extensions. The extensions wait for
 * enabled nodes by text or content description, then scroll to and click them. signedIn seeds a
 * session in TokenStore and recreates the activity so it starts signed in. Other helpers deliver
 * new intents, pop the next started activity and answer a create-document picker.
 */
package art.lazying.aimemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import art.lazying.aimemo.stub.StubAndroidKeyStore
import art.lazying.aimemo.stub.StubBackend
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs a fresh stub backend for each test. */
class StubBackendRule : ExternalResource() {
    /**
     * Set in before, so it is valid only while a test runs.
     */
    lateinit var backend: StubBackend
    override fun before() {
        // The key store stub is installed before the backend starts, for every test.
        StubAndroidKeyStore.install()
        backend = StubBackend().start()
    }

    override fun after() = backend.stop()
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun appRule() = createAndroidComposeRule<MainActivity>()

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun AppRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    // waitUntil throws on timeout, so a text that never appears fails the test after 10 seconds by
    // default.
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Clicks an enabled node with this text, waiting for one (a pending change disables). The last one
 * is a dialog's, where the screen behind has the same text.
 */
fun AppRule.click(text: String, substring: Boolean = false, timeout: Long = 10_000, last: Boolean = false): SemanticsNodeInteraction {
    val matcher = hasText(text, substring) and isEnabled()
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    val nodes = onAllNodes(matcher)
    // With last, the index is count minus one, so a dialog's button wins over the same text on the
    // screen behind it.
    val node = nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0]
    // Any failure to scroll is ignored, so a node outside a scrollable container is still clicked.
    runCatching { node.performScrollTo() }
    return node.performClick()
}

fun AppRule.clickDescription(description: String): SemanticsNodeInteraction {
    val enabled = hasContentDescription(description) and isEnabled()
    waitUntil(10_000) { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
    val node = onAllNodes(enabled)[0]
    runCatching { node.performScrollTo() }
    return node.performClick()
}

fun AppRule.type(label: String, text: String, index: Int = 0) {
    waitForText(label)
    // The index counts every node with the label, enabled or not.
    onAllNodesWithText(label)[index].performTextInput(text)
}

/**
 * Checks once without waiting; callers wrap it in waitUntil.
 */
fun AppRule.gone(text: String, substring: Boolean = false) = onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

/** Saves a session for a new backend user and restarts the activity, which restores it. */
fun AppRule.signedIn(backend: StubBackend, email: String = "ada@example.com"): String {
    // Only the email varies; the password and display name are fixed, and the session's access
    // token is returned.
    val session = backend.session(backend.createUser(email, "secret", "Ada", "password"))
    TokenStore(appContext).saveSession(authResponse(session))
    // Recreating makes the activity read the saved session, and waiting for Settings confirms the
    // signed-in screen.
    activityRule.scenario.recreate()
    waitForText("Settings")
    return session.getString("access_token")
}

/**
 * Hands an intent to the running activity as Android does for a singleTop activity. The launch
 * intent is put back afterwards, since ActivityScenario knows its activity by that intent.
 */
fun Activity.deliverNewIntent(intent: Intent) {
    val launch = this.intent
    // Reflection is needed because onNewIntent is protected.
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        .apply { isAccessible = true }.invoke(this, intent)
    this.intent = launch
}

/**
 * Pops the next started activity, so each call consumes one; null when none is left.
 */
fun nextStartedIntent(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

/** Answers the system's create-document picker with a document whose bytes the test can read. */
fun AppRule.saveDocument(): java.io.ByteArrayOutputStream {
    val target = android.net.Uri.parse("content://documents/saved")
    val saved = java.io.ByteArrayOutputStream()
    // Registered before the picker is answered, so whatever the app writes to this URI lands in
    // saved.
    shadowOf(appContext.contentResolver).registerOutputStream(target, saved)
    waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val picker = shadowOf(activity).nextStartedActivityForResult
    org.junit.Assert.assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
    return saved
}
