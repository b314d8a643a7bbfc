package app.calvofen.ets

import android.content.ContentValues
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkShareProviderTest {
    private val app = Device.app
    private val resolver = app.contentResolver
    private val uri = Uri.parse("content://app.calvofen.ets.apk/${ApkShareProvider.NAME}")
    private val apk = File(app.applicationInfo.sourceDir)

    @Test
    fun servesTheAppsOwnFileByNameAndSize() {
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(ApkShareProvider.NAME, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals(ApkShareProvider.TYPE, resolver.getType(uri))
        assertArrayEquals(apk.readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun refusesWritesOtherUrisAndOtherColumns() {
        for (mode in listOf("w", "rw", "wa", "rwt")) {
            assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri, mode) }
        }
        resolver.acquireContentProviderClient(uri)!!.use { client ->
            for (other in listOf("content://app.calvofen.ets.apk/other.apk", "content://elsewhere.apk/${ApkShareProvider.NAME}")) {
                assertThrows(FileNotFoundException::class.java) { client.localContentProvider!!.openFile(Uri.parse(other), "r") }
            }
        }
        resolver.query(uri, arrayOf("_data", OpenableColumns.SIZE), null, null, null)!!.use {
            assertArrayEquals(arrayOf(OpenableColumns.SIZE), it.columnNames)
        }
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(uri, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.update(uri, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(uri, null, null) }
    }
}
