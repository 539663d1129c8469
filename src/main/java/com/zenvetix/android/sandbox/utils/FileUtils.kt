package com.zenvetix.android.sandbox.utils

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object FileUtils {

    /** Deletes dir (or a file) with everything in it. */
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()

    /** Renames file to newName in the same folder; an existing file or folder of that name is replaced. */
    fun rename(file: File, newName: String): Boolean {
        val target = File(file.parentFile, newName)
        if (target.exists()) target.deleteRecursively()
        return file.renameTo(target)
    }

    /** Unpacks zip into destDir. */
    @Throws(IOException::class)
    fun unzip(zip: File, destDir: File) {
        val root = destDir.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val out = File(destDir, entry.name)
                if (!out.canonicalPath.startsWith(root)) throw IOException("entry outside the folder: ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { input.copyTo(it) }
                }
                entry = input.nextEntry
            }
        }
    }
}
