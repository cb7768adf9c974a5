/*
 * Decodes an image attachment into a downsampled bitmap for preview, returning null for non-image
 * content types or files that fail to decode.
 */
package art.lazying.aimemo

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.max

internal suspend fun loadImagePreview(
    item: MemoAttachment,
    file: File,
): ImageBitmap? {
    if (!item.contentType.startsWith("image/")) return null
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the dimensions are read into options here, and no pixels are allocated.
    BitmapFactory.decodeFile(file.path, options)
    options.inSampleSize = 1
    // Downsample until the longer side fits within 1600 px.
    while (max(options.outWidth, options.outHeight) / options.inSampleSize > 1600) {
        // Example: for a 5000 px side, 5000 and 2500 exceed 1600, so the sample size doubles from
        // 1 to 4, and 5000/4 = 1250 then fits.
        options.inSampleSize *= 2
    }
    options.inJustDecodeBounds = false
    return BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
}
