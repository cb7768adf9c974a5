/*
 * Shrinks large JPEG attachments by decoding them at a size chosen by PhotoCompressionPolicy and
 * re-encoding them. The original bytes come back when the input is not eligible, decoding fails
 * with an IOException, encoding fails, or the smaller result is not worth keeping.
 */
package art.lazying.aimemo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

internal object AttachmentImageOptimizer {
    fun prepare(bytes: ByteArray, contentType: String, checkActive: () -> Unit): ByteArray {
        // checkActive runs before the work and after each costly step. Anything it throws is not
        // caught here, so it ends the call.
        checkActive()
        if (contentType != "image/jpeg" || bytes.size < PhotoCompressionPolicy.MIN_SOURCE_BYTES || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return bytes
        // Reads only the header, so a wrongly labelled non-JPEG payload is returned untouched.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outMimeType != "image/jpeg") return bytes
        PhotoCompressionPolicy.target(bounds.outWidth, bounds.outHeight)
        var bitmap: Bitmap? = null
        return try {
            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
                val (w, h) = PhotoCompressionPolicy.target(info.size.width, info.size.height)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSize(w, h)
            }
            checkActive()
            val output = ByteArrayOutputStream()
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, PhotoCompressionPolicy.JPEG_QUALITY, output)) {
                checkActive()
                // keep compares the original and new sizes; when it rejects the new bytes, the
                // original ones are returned.
                output.toByteArray().takeIf { PhotoCompressionPolicy.keep(bytes.size, it.size) } ?: bytes
            } else bytes
        } catch (e: IOException) { bytes } finally { bitmap?.recycle() }
    }
}
