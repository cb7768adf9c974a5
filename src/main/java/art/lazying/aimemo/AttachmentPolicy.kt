/*
 * Holds the attachment rules: filename and MIME validation, size limits, send eligibility, bounded
 * copying and size labels. contentType reconciles the provider-reported type with the filename
 * extension using the extensions table. copyBounded calls requireSize after each chunk and once
 * more at the end. Every rejection here is an IllegalArgumentException, and most carry a
 * user-facing message.
 */
package art.lazying.aimemo

import java.io.InputStream
import java.io.OutputStream

object AttachmentPolicy {
    const val MAX_FILES = 4
    const val MAX_BYTES = 10L * 1024 * 1024
    const val MAX_DOWNLOAD_BYTES = MAX_BYTES
    const val SUPPORTED =
        "Choose JPEG, PNG, WebP, PDF, plain text, Markdown or CSV (up to 10 MiB each)."
    const val DISCLOSURE =
        "Selected files and their contents are shared for AI processing when you send."

    private val extensions = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "webp" to "image/webp", "pdf" to "application/pdf", "txt" to "text/plain",
        "text" to "text/plain", "md" to "text/markdown", "markdown" to "text/markdown",
        "csv" to "text/csv",
    )

    fun contentType(name: String, reported: String?): String {
        // The byte limit matters for multibyte names. For example, 100 three-byte characters pass
        // the 200-character test but fail at 300 bytes.
        require(
            name.isNotBlank() && name == name.trim() && name.length <= 200 &&
                name.toByteArray(Charsets.UTF_8).size <= 255 && name !in listOf(".", "..") &&
                name.none { it == '/' || it == '\\' || it.isISOControl() ||
                    Character.getType(it) == Character.FORMAT.toInt() },
        ) {
            "Unsupported filename. Rename the file without paths, control characters or extra spaces (up to 200 characters / 255 UTF-8 bytes), then select it again."
        }
        // Parameters such as "; charset=utf-8" are stripped, and a null reported type becomes
        // empty.
        val mime = reported?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        val extension = name.substringAfterLast('.', "").lowercase()
        val fromExtension = extensions[extension]
        val normalized = when (mime) {
            "text/x-markdown" -> "text/markdown"
            "image/jpg" -> "image/jpeg"
            "text/comma-separated-values", "application/csv" -> "text/csv"
            else -> mime
        }
        // A generic text/plain defers to a text extension, so "notes.md" reported as text/plain
        // returns text/markdown. "photo.png" reported as text/plain falls through and fails the
        // mismatch check below.
        if (normalized == "text/plain" && fromExtension?.startsWith("text/") == true) {
            return fromExtension
        }
        if (normalized in extensions.values) {
            // A dotted name must agree with a known reported type. A name without a dot takes the
            // reported type as is, so "scan" reported as application/pdf returns application/pdf.
            if (name.contains('.') && fromExtension != normalized) {
                throw IllegalArgumentException(
                    "Unsupported file extension or file type mismatch: $name. $SUPPORTED"
                )
            }
            return normalized
        }
        // An unknown reported type is accepted only when it is empty or octet-stream and the
        // extension is known. For example, "a.csv" with application/octet-stream returns text/csv.
        if (normalized !in listOf("", "application/octet-stream") || fromExtension == null) {
            throw IllegalArgumentException("Unsupported file: $name. $SUPPORTED")
        }
        return fromExtension
    }

    fun requireSize(size: Long, maxBytes: Long = MAX_BYTES) {
        require(maxBytes in 1..MAX_BYTES)
        // Oversize is tested before emptiness, and only the default limit gets the 10 MiB wording.
        require(size <= maxBytes) {
            if (maxBytes == MAX_BYTES) "File is larger than 10 MiB. Choose a smaller file."
            else "The downloaded file exceeds the supported size."
        }
        require(size > 0) { "This file is empty. Choose a file with content." }
    }

    /**
     * Needs text within MaximumDraftLength, 0 to 4 files, either text or a file, and files only
     * when attachments are enabled.
     */
    fun canSend(text: String, count: Int, attachmentsEnabled: Boolean): Boolean =
        text.length <= MaximumDraftLength && count in 0..MAX_FILES &&
            (text.isNotBlank() || count > 0) && (count == 0 || attachmentsEnabled)

    fun copyBounded(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long = MAX_BYTES,
        checkActive: () -> Unit = {},
    ): Long {
        require(maxBytes in 1..MAX_BYTES)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var copied = 0L
        while (true) {
            checkActive()
            val count = input.read(buffer)
            if (count < 0) break

            // The size is checked after counting but before writing, so at most maxBytes reach the
            // output. The final check rejects an empty stream at 0 bytes.
            copied += count
            requireSize(copied, maxBytes)
            output.write(buffer, 0, count)
        }
        requireSize(copied, maxBytes)
        return copied
    }

    /**
     * 1,572,864 bytes gives "1.5 MiB". 1025 bytes gives "2 KiB", because KiB rounds up, and 0
     * gives "0 KiB".
     */
    fun sizeLabel(size: Long): String =
        if (size >= 1_048_576) String.format(java.util.Locale.ROOT, "%.1f MiB",
            size / 1_048_576.0) else "${(size + 1023) / 1024} KiB"
}
