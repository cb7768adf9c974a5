/*
 * Holds the chosen app language as Compose state and serves strings and plurals from a Resources
 * object built for the resolved locale. initialize must run first: it loads the stored choice
 * through LanguagePreference and captures the system locale list. Later, configurationChanged and
 * select update that state and drop the cached Resources, so the next lookup rebuilds it for the
 * new tag.
 */
package art.lazying.aimemo

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

internal object AppLocalization {
    private lateinit var context: Context
    private lateinit var preference: LanguagePreference
    /**
     * Paired with the tag it was built for, and reused only while that tag still equals the
     * current locale's tag.
     */
    private var resourceCache: Pair<String, Resources>? = null

    /**
     * Because this is Compose state, composables that read choice or locale recompose when it
     * changes.
     */
    var choice by mutableStateOf(AppLocalePolicy.SYSTEM)
        private set
    private var systemTags by mutableStateOf(listOf("en"))

    val locale: Locale
        get() = Locale.forLanguageTag(AppLocalePolicy.resolve(choice, systemTags))

    fun initialize(app: Context) {
        context = app.applicationContext
        val prefs = context.getSharedPreferences("aimemo_language", Context.MODE_PRIVATE)
        preference = LanguagePreference(object : LanguagePreferenceStorage {
            override fun read(): String? = prefs.getString(AppLocalePolicy.PREFERENCE, null)

            override fun write(value: String): Boolean {
                val previous = read()
                if (prefs.edit().putString(AppLocalePolicy.PREFERENCE, value).commit()) return true
                // Restore the previous value when the commit fails
                prefs.edit().putString(AppLocalePolicy.PREFERENCE, previous).commit()
                return false
            }
        })
        choice = preference.choice
        configurationChanged(context.resources.configuration)
    }

    fun configurationChanged(configuration: Configuration) {
        // Keeps every system locale in preference order, so resolve can fall through to a later
        // supported one when the first is unsupported.
        systemTags = (0 until configuration.locales.size())
            .map { configuration.locales[it].toLanguageTag() }
        resourceCache = null
    }

    fun select(tag: String): Boolean {
        // When storing fails, choice and the cache stay as they were and the caller gets false.
        if (!preference.select(tag)) return false
        choice = preference.choice
        resourceCache = null
        return true
    }

    private fun resources(): Resources {
        val tag = locale.toLanguageTag()
        resourceCache?.takeIf { it.first == tag }?.let { return it.second }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        val resources = context.createConfigurationContext(configuration).resources
        resourceCache = tag to resources
        return resources
    }

    /**
     * An English text with no catalog id, or a call made before initialize, is formatted directly;
     * for example, text("%d items", 3) with no id gives "3 items".
     */
    fun text(english: String, vararg args: Any) =
        UiStringCatalog.ids[english]
            ?.takeIf { ::context.isInitialized }
            ?.let(resources()::getString)
            ?.let { format ->
                if (args.isEmpty()) format else String.format(locale, format, *args)
            }
            ?: if (args.isEmpty()) english else String.format(locale, english, *args)

    /**
     * Unlike text, this needs initialize to have run. count selects the plural form, and
     * displayCount is the number formatted into the string.
     */
    fun quantity(id: Int, count: Int, displayCount: Long = count.toLong()) =
        resources().getQuantityString(id, count, displayCount)
}
