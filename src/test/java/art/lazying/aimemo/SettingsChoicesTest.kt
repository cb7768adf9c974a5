/*
 * Exercises two settings pages against the stub backend. It saves AI provider, fallback and model
 * choices and reads them back from what the stub stored, refuses to save while the saved primary
 * is reported down, and switches the app language to German and back, checking both the stored
 * preference and the active locale.
 */
package art.lazying.aimemo

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsChoicesTest {
    @get:Rule(order = 0)
    val stub = StubBackendRule()

    @get:Rule(order = 1)
    val app = appRule()

    private fun openAi() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("AI & speech permission")
        app.waitForText("Saved primary: DeepSeek")
    }

    @Test
    fun chooseAiProvidersAndSave() {
        openAi()
        app.waitForText("Review and save to confirm these choices.", substring = true)
        app.click("OpenAI")
        app.click("Codex", last = true)
        app.click("gpt-4o")
        app.click("Save AI choices")
        app.waitForText("AI choices saved for your account.")
        app.waitForText("Saved primary: OpenAI")
        // The stub keys saved choices by user id; single() also fails the test unless exactly one
        // user exists.
        val saved = stub.backend.ai.saved.getValue(stub.backend.users.single().id)
        assertEquals("openai", saved.getString("provider"))
        assertEquals("[\"codex\"]", saved.getJSONArray("fallback_providers").toString())
        assertEquals("gpt-4o", saved.getJSONObject("models").getString("openai"))
    }

    @Test
    fun aChoiceOfAProviderThatIsDownCannotBeSaved() {
        // Marking the saved primary down before the page opens leaves the existing choice
        // unsavable until another provider is picked, and nothing is ever sent to the stub.
        stub.backend.ai.down += "deepseek"
        openAi()
        app.waitForText("Unavailable right now.")
        app.onNodeWithText("Save AI choices").assertIsNotEnabled()
        app.click("OpenAI")
        app.onNodeWithText("Save AI choices").assertIsEnabled()
        assertTrue(stub.backend.ai.saved.isEmpty())
    }

    @Test
    fun changeTheAppLanguageAndBackToTheSystem() {
        app.signedIn(stub.backend)
        app.click("Settings")
        app.click("Language: System default")
        app.click("Deutsch")
        app.waitForText("Language: Deutsch")
        val prefs = appContext.getSharedPreferences("aimemo_language", Context.MODE_PRIVATE)
        assertEquals("de", prefs.getString("app_language", null))
        assertEquals("de", AppLocalization.locale.language)
        app.click("Language: Deutsch")
        app.click("System default")
        app.waitForText("Language: System default")
        // Going back to the system default stores the value system rather than removing the key,
        // and the locale then reads as en here.
        assertEquals("system", prefs.getString("app_language", null))
        assertEquals("en", AppLocalization.locale.language)
    }
}
