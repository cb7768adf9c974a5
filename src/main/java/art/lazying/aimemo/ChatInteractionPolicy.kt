/*
 * Pure rules for the chat input: when a hardware Enter sends, whether the view is near the newest
 * message, and how a message is quoted into the draft under a length cap.
 */
package art.lazying.aimemo

internal const val MaximumDraftLength = 16_000

internal fun hardwareEnterSends(
    enter: Boolean,
    shift: Boolean,
    otherModifier: Boolean,
    softKeyboard: Boolean,
    composing: Boolean,
): Boolean = enter && !shift && !otherModifier && !softKeyboard && !composing

/**
 * Example: value 950, maximum 1000 and tolerance 64 give 50 <= 64, so true.
 */
internal fun conversationAtLatest(
    value: Int,
    maximum: Int,
    tolerance: Int,
): Boolean = maximum - value <= tolerance

internal fun quotedDraft(
    draft: String,
    text: String,
    assistant: Boolean,
): String {
    require(text.isNotBlank()) { "There is no text to quote." }
    val speaker = if (assistant) "AiMemo" else "You"
    val quotation = buildString {
        append("> ")
        append(speaker)
        append(":\n")
        append(
            text.lineSequence().joinToString("\n") { "> $it" },
        )
        append("\n\n")
    }
    // Inserts a blank line unless the draft is empty or already ends with one.
    val separator = when {
        draft.isEmpty() || draft.endsWith("\n\n") -> ""
        else -> "\n\n"
    }
    val nextDraft = draft + separator + quotation
    // Throws instead of truncating, and the draft string passed in is not altered.
    require(nextDraft.length <= MaximumDraftLength) {
        "Not enough space to quote this message. Your existing draft is unchanged; shorten it or copy a smaller passage."
    }
    return nextDraft
}
