/*
 * Writes and deletes files under the app's files dir, inside a subfolder named after the OGFolder.
 */
package life.ongo.android.app.utils.file

import android.content.Context

import java.io.File

class FileManager(private val context: Context) {

    private fun getFile(folder: OGFolder, name: String) = File(File(context.filesDir, folder.name), name)

    fun writeFile(folder: OGFolder, name: String, bytes: ByteArray) {
        // Creates the subfolder on first write; writeBytes replaces earlier content.
        getFile(folder, name).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    }

    fun deleteFile(folder: OGFolder, name: String) {
        getFile(folder, name).delete()
    }
}
