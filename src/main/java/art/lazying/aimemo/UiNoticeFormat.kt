/*
 * Translates an English notice when the whole text, or a recognizable part of it, matches a
 * dictionary key, and returns it unchanged otherwise. localize tries four checks in order: an
 * exact key, the timeout or unavailable HTTP pattern, a key that starts with a space and ends the
 * message, and then format keys with a listed prefix, whose placeholders become lazy capture
 * groups.
 */
package art.lazying.aimemo

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Translates notices through the given set of dictionary keys, including the
 * known HTTP notice, suffixed notices and notices built from dynamic formats.
 */
object UiNoticeFormat {
  private val dynamicPrefixes = listOf(
    "Cannot record:",
    "Google sign-in",
    "Request failed",
    "Could not open %1\$s.",
    "Unsupported file:",
    "Unsupported file extension or file type mismatch:",
  )
  private val httpNotice = Regex("^(The request timed out|AiMemo is temporarily unavailable) \\((HTTP [^)]+)\\)\\. Refresh before trying again\\.$")

  fun localize(message: String, keys: Set<String>, translate: (String, Array<out Any?>) -> String): String {
    if (message in keys) return translate(message, emptyArray())
    httpNotice.matchEntire(message)?.let { match ->
      return translate("%1\$s (%2\$s). Refresh before trying again.", arrayOf(translate(match.groupValues[1], emptyArray()), match.groupValues[2]))
    }

    // The suffix is removed from the key set before the recursive call, so it cannot match again
    // and the recursion ends; for example, with a key " later", the message "X later" becomes the
    // translation of "X" followed by the translation of " later".
    keys.firstOrNull { key -> key.startsWith(" ") && message.endsWith(key) }?.let { suffix ->
      return localize(message.removeSuffix(suffix), keys - suffix, translate) + translate(suffix, emptyArray())
    }

    for (key in keys) {
      if ("%1\$s" !in key
        || dynamicPrefixes.none { key.startsWith(it) }
      ) continue

      // The key "Request failed: %1$s" turns into the escaped text "Request failed: " followed by
      // (.*?). This pattern must match the whole message.
      val parts = key.split(Regex("%\\d+\\\$s"))
      val expression = parts.joinToString("(.*?)") { part -> Regex.escape(part) }
      val match = Regex(expression, RegexOption.DOT_MATCHES_ALL).matchEntire(message) ?: continue
      return translate(key, match.groupValues.drop(1).toMutableList().apply {
        // When an Unsupported file key captures two values, the second value is translated too if
        // it is itself a key.
        if (key.startsWith("Unsupported file") && size == 2 && this[1] in keys) {
          this[1] = translate(this[1], emptyArray())
        }
      }.toTypedArray())
    }
    return message
  }
}
