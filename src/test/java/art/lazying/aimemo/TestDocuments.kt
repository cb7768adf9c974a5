/*
 * Backs a test content authority with a shared in-memory map from file name to type and bytes. add
 * stores an entry and returns its content URI, and install clears the map and registers the
 * provider. query, getType and openFile look entries up by the URI's last path segment; writes are
 * refused.
 */
package art.lazying.aimemo

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/** A document provider for tests: serves named files as the system pickers hand them over. */
class TestDocuments : ContentProvider() {
    companion object {
        /**
         * Shared by all instances and cleared by install, so files must be added after install.
         */
        val files = mutableMapOf<String, Pair<String, ByteArray>>()

        fun add(name: String, type: String, bytes: ByteArray): Uri {
            files[name] = type to bytes
            return Uri.parse("content://test.documents/$name")
        }

        fun install() {
            files.clear()
            Robolectric.setupContentProvider(TestDocuments::class.java, "test.documents")
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // Returns one row with the name and byte size; an unknown name throws from getValue
            // instead of giving an empty cursor.
            addRow(arrayOf<Any>(uri.lastPathSegment!!, files.getValue(uri.lastPathSegment!!).second.size.toLong()))
        }

    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The bytes are copied to a temp file opened read-only, so the reader gets a real file
        // descriptor.
        val file = File.createTempFile("document", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
}
