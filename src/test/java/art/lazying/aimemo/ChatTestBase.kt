/*
 * Shared setup for the chat tests. The rule with order 0 starts the stub backend before the order
 * 1 rule launches the app. start prepares an account with AI allowed both on the backend and in
 * the account's preferences, then saves a session and recreates the activity so the app loads it.
 * The helpers seed chat rows, read the stored draft, type and send, answer the file picker and
 * grant the microphone.
 */
package art.lazying.aimemo

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import art.lazying.aimemo.stub.StubMicrophone
import art.lazying.aimemo.stub.StubUser
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the chat tests share: the stub backend, the app, and an account with AI allowed. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMicrophone::class])
abstract class ChatTestBase {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    protected lateinit var user: StubUser
    /**
     * A getter, so it always reads the current user's rows; user must be set before use.
     */
    protected val chat get() = stub.backend.chat.of(user)

    /** Signs in an account whose AI processing is already allowed. */
    protected fun start() {
        // A user set earlier by a test is kept, so rows seeded for it stay visible.
        if (!::user.isInitialized) user = stub.backend.createUser("ada@example.com", "secret", "Ada", "password")
        stub.backend.chat.allow(user)
        // commit writes synchronously, so the flag is stored before the activity is recreated.
        appContext.getSharedPreferences("aimemo_account_${user.id}", Context.MODE_PRIVATE).edit().putBoolean("ai_allowed", true).commit()
        TokenStore(appContext).saveSession(authResponse(stub.backend.session(user)))
        app.activityRule.scenario.recreate()
        app.waitForText("Synced")
    }

    /**
     * Appends a row to the backend chat and returns it so tests can change it later. The minute
     * fills the timestamp's minute with two digits, so seed(x, 5) gives :05:00 and a higher minute
     * sorts later.
     */
    protected fun seed(text: String, minute: Int, reply: String = "Noted: $text", status: String = "completed", source: String = "text") =
        JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).put("reply", reply).put("status", status)
            .put("source", source).put("created_at", "2026-11-01T10:%02d:00Z".format(minute))
            .put("attachments", JSONArray()).put("memo_refs", JSONArray()).also { chat += it }

    protected fun draft() = appContext.getSharedPreferences("aimemo_account_${user.id}", Context.MODE_PRIVATE).getString("draft", "").orEmpty()

    protected fun send(text: String) {
        app.type("Message", text)
        app.clickDescription("Send message")
    }

    protected fun pick(vararg uris: Uri) {
        app.waitUntil { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        // The first URI becomes the clip and the rest are added as items, so several can come back
        // as one pick; at least one is needed.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    protected fun grantMicrophone() = shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
}
