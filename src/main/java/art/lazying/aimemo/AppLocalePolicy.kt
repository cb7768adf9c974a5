/*
 * Maps locale tags onto the fixed list of supported app languages, then picks the effective
 * language: the saved choice first, then the first supported system locale, then English.
 */
package art.lazying.aimemo

import java.util.Locale

internal object AppLocalePolicy {
    const val PREFERENCE = "app_language"
    const val SYSTEM = "system"
    val languages = listOf(
        AppLanguage("en", "English"),
        AppLanguage("zh-Hans", "简体中文"),
        AppLanguage("zh-Hant", "繁體中文"),
        AppLanguage("ja", "日本語"),
        AppLanguage("ko", "한국어"),
        AppLanguage("es", "Español"),
        AppLanguage("fr", "Français"),
        AppLanguage("de", "Deutsch"),
        AppLanguage("pt-BR", "Português (Brasil)"),
        AppLanguage("it", "Italiano"),
        AppLanguage("ru", "Русский")
    )

    /**
     * Underscores become hyphens first, so "zh_TW" parses with region TW and gives "zh-Hant". An
     * explicit script beats the region. Any other Chinese becomes "zh-Hans", any Portuguese
     * becomes "pt-BR", and an unsupported language returns null.
     */
    fun match(tag: String): String? {
        val locale = Locale.forLanguageTag(tag.replace('_', '-'))
        return when {
            locale.language == "zh" && locale.script.equals("Hant", true) -> "zh-Hant"
            locale.language == "zh" && locale.script.equals("Hans", true) -> "zh-Hans"
            locale.language == "zh" && locale.country in setOf("TW", "HK", "MO") -> "zh-Hant"
            locale.language == "zh" -> "zh-Hans"
            locale.language == "pt" -> "pt-BR"
            else -> languages.firstOrNull { it.tag == locale.language }?.tag
        }
    }

    /**
     * Null, blank, SYSTEM or unmatched values all collapse to SYSTEM, while "fr_CA" normalises to
     * "fr".
     */
    fun savedChoice(value: String?) =
        value?.takeIf { it != SYSTEM && it.isNotBlank() }
            ?.let(::match)
            ?: SYSTEM

    /**
     * The first matching system tag wins, so a system list of "xx" then "de-DE" gives "de"; with
     * no match, "en".
     */
    fun resolve(choice: String?, systemTags: List<String>) =
        savedChoice(choice).takeUnless { it == SYSTEM }
            ?: systemTags.firstNotNullOfOrNull(::match)
            ?: "en"
}
