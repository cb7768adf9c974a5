/*
 * Covers text lookup and language choice. uiText and uiMonthlyAllowance must give the packaged
 * English strings, and every catalog id must resolve to its own English key. The locale rules map
 * tags to supported languages. LanguagePreference is checked against in-memory storage whose
 * writes can be made to fail.
 */
package art.lazying.aimemo

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationTest {
    @Test
    fun textsComeFromThePackagedTable() {
        AppLocalization.initialize(ApplicationProvider.getApplicationContext())
        // Each text is read through its R.string id, so a wrong id or a missing table fails here.
        assertEquals(" Refreshing memos; no action will be replayed.", uiText(" Refreshing memos; no action will be replayed."))
        assertEquals("AiMemo reminder", uiText("AiMemo reminder"))
        // The key is a format string: %1$s takes 12 and %% becomes one percent sign.
        assertEquals("12 / year (20% off)", uiText("%1\$s / year (20%% off)", "12"))
        assertEquals("3 AI replies / month", uiMonthlyAllowance(3))
        // A count of 1 picks the singular form.
        assertEquals("1 AI reply / month", uiMonthlyAllowance(1))
        UiStringCatalog.ids.forEach { (english, id) ->
            assertEquals(english, ApplicationProvider.getApplicationContext<android.content.Context>().getString(id))
        }
    }

    @Test
    fun localeRules() {
        // A script outranks a region, so zh-Hans-TW stays zh-Hans while zh_TW maps to zh-Hant.
        // Unsupported regions fall back to a supported variant, and an unknown language gives
        // null.
        assertEquals("zh-Hans", AppLocalePolicy.match("zh-Hans-TW"))
        assertEquals("zh-Hant", AppLocalePolicy.match("zh_TW"))
        assertEquals("zh-Hans", AppLocalePolicy.match("zh"))
        assertEquals("pt-BR", AppLocalePolicy.match("pt-PT"))
        assertEquals("de", AppLocalePolicy.match("de-AT"))
        assertEquals(null, AppLocalePolicy.match("xx"))

        // Null, blank or unknown saved values all mean follow the system; a known tag is cut to
        // its language.
        assertEquals(AppLocalePolicy.SYSTEM, AppLocalePolicy.savedChoice(null))
        assertEquals(AppLocalePolicy.SYSTEM, AppLocalePolicy.savedChoice(" "))
        assertEquals(AppLocalePolicy.SYSTEM, AppLocalePolicy.savedChoice("xx"))
        assertEquals("ja", AppLocalePolicy.savedChoice("ja-JP"))

        // An explicit choice beats the device list, SYSTEM takes the first supported device
        // language, and with none English is used.
        assertEquals("fr", AppLocalePolicy.resolve("fr", listOf("de")))
        assertEquals("de", AppLocalePolicy.resolve(AppLocalePolicy.SYSTEM, listOf("xx", "de-DE")))
        assertEquals("en", AppLocalePolicy.resolve(null, listOf("xx")))
    }

    @Test
    fun languagePreferenceKeepsMemoryAndStorageEqual() {
        var stored: String? = "fr"
        var writable = true
        val preference = LanguagePreference(object : LanguagePreferenceStorage {
            override fun read() = stored
            // write reports whether it succeeded, and only then changes stored.
            override fun write(value: String) = writable.also { if (it) stored = value }
        })
        assertEquals("fr", preference.choice)
        // ko-KR is kept as ko, both in memory and in storage.
        assertTrue(preference.select("ko-KR"))
        assertEquals("ko", preference.choice)
        assertEquals("ko", stored)
        // A refused write makes select return false and leaves both the choice and storage
        // unchanged.
        writable = false
        assertFalse(preference.select("it"))
        assertEquals("ko", preference.choice)
        assertEquals("ko", stored)
    }
}
