/*
 * Shares the app's own installed APK with other apps as one read-only file behind a content URI.
 * Each entry point that reads it goes through apk(), which accepts only the authority
 * "<packageName>.apk" with a single path segment equal to NAME and throws FileNotFoundException
 * otherwise. query reports just the display name and size, openFile allows only read mode, and
 * insert, delete and update always throw.
 */
package app.calvofen.ets

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

class ApkShareProvider : ContentProvider() {
    companion object {
        const val TYPE = "application/vnd.android.package-archive"
        const val NAME = "Enjoy-the-Silence.apk"
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri) = TYPE

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        val apk = apk(uri)
        val asked = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Columns other than name and size are dropped, so a projection of only unknown columns
        // gives a cursor with no columns but still one row.
        val allowed = asked.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        val cursor = MatrixCursor(allowed, 1)
        cursor.addRow(allowed.map { if (it == OpenableColumns.DISPLAY_NAME) NAME else apk.length() })
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode but exactly "r", such as "rw" or "rt", is refused.
        if (mode != "r") throw FileNotFoundException()
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    private fun apk(uri: Uri): File {
        val context = checkNotNull(context)
        if (uri.authority != "${context.packageName}.apk" || uri.pathSegments != listOf(NAME)) {
            throw FileNotFoundException()
        }
        // sourceDir is the path of the installed base APK, so its length is the size reported by
        // query.
        return File(context.applicationInfo.sourceDir)
    }
}
