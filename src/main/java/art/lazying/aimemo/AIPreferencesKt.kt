/*
 * Shared constants: the expected disclosure version and the known provider ids.
 */
@file:JvmName("AIPreferencesKt")

package art.lazying.aimemo

const val AI_PREFERENCE_DISCLOSURE = "2026-10-16"

val AI_PROVIDER_ORDER = listOf("deepseek", "openai", "codex", "aginti", "local")
