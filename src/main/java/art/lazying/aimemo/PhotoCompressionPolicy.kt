/*
 * Size and byte limits for photo recompression: target computes a downscaled size whose longer
 * edge is at most MAX_EDGE, and keep decides whether a recompressed result is worth keeping.
 */
package art.lazying.aimemo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoCompressionPolicy {
    const val JPEG_QUALITY = 88
    const val MIN_SOURCE_BYTES = 256 * 1024
    const val MAX_SOURCE_BYTES = 40L * 1024 * 1024
    const val MAX_PIXELS = 48L * 1024 * 1024
    const val MAX_EDGE = 2560

    fun target(width: Int, height: Int): Pair<Int, Int> {
        // Throws IllegalArgumentException if either edge is outside 1 to 16,384 or the pixel count
        // exceeds MAX_PIXELS.
        require(width in 1..16_384 && height in 1..16_384)
        require(width.toLong() * height <= MAX_PIXELS)
        // Example: 5120x3840 gives scale 0.5 and a size of 2560x1920, while images already within
        // the edge keep scale 1.0.
        val scale = min(1.0, MAX_EDGE.toDouble() / max(width, height))
        return kotlin.math.max(1, (width * scale).roundToInt()) to
            kotlin.math.max(1, (height * scale).roundToInt())
    }

    /**
     * Keeps only candidates from 1 byte to 10 MiB that are at most 80% of the original, so an
     * original of 1,000,000 bytes allows up to 800,000.
     */
    fun keep(original: Int, candidate: Int): Boolean =
        candidate in 1..10 * 1024 * 1024 && candidate <= original * 0.8
}
