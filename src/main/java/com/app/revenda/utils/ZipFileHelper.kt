/*
 * Extracts each entry of the archive at path/zipname into path, returning true on success and
 * false on any IOException. Every entry name goes through entryFile, which compares canonical
 * paths and throws when a name resolves outside the target directory. unpackZip turns that
 * exception into false. Files written before a failure stay on disk. Directories are created as
 * they appear, and file data is copied in 1024-byte chunks.
 */
package com.app.revenda.utils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipFileHelper {


    fun unpackZip(path: String, zipname: String): Boolean {
        val BUFFER_SIZE = 1024
        try {
            var filename: String

            val `is`: InputStream = FileInputStream("$path/$zipname")
            val zis = ZipInputStream(BufferedInputStream(`is`))

            val buffer = ByteArray(BUFFER_SIZE)
            var count = 0
            var ze: ZipEntry? = null
            // The lambda stores the next entry and yields it, so the loop stops when nextEntry
            // returns null at the end of the archive.
            while ({ ze = zis.nextEntry; ze }() != null) {

                filename = ze?.name!!

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze?.isDirectory!!) {
                    val fmd = entryFile(path, filename)
                    fmd.mkdirs()
                    continue
                }

                // Entries in subfolders may come without a directory entry of their own.
                val fout = FileOutputStream(entryFile(path, filename).apply { parentFile?.mkdirs() })

                // read returns -1 at the end of the current entry, not of the whole archive.
                count = zis.read(buffer)
                while (count != -1) {
                    fout.write(buffer, 0, count)
                    count = zis.read(buffer)
                }

                fout.close()
                zis.closeEntry()
            }

            zis.close()

        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    @Throws(IOException::class)
    private fun entryFile(path: String, filename: String): File {
        val basePath = File("$path/").canonicalPath
        // The trailing separator stops a sibling such as "/data/out2" from matching the base
        // "/data/out".
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val target = File("$path/$filename")
        val targetPath = target.canonicalPath
        // Equality lets an entry that resolves to the base directory itself pass.
        if (targetPath != basePath && !targetPath.startsWith(prefix)) {
            throw IOException("Zip entry outside target directory: $filename")
        }
        return target
    }
}
