/*
 * Runs each download on a new thread, streaming it to a temporary file in cacheDir. Each change in
 * percentage goes to the listener, and the file is then unpacked into the target folder. The
 * temporary file is removed in every outcome. The listener is called on that worker thread:
 * zipFileFailed after a non-200 answer or an IOException in download or unzip,
 * zipFileDownloadCompleted otherwise.
 */
package com.sylanix.apps.bengal.history.india.util

import android.content.Context
import com.sylanix.apps.bengal.history.india.log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip on its own thread, reporting the percentage of sizeForProgress bytes, and
 * unpacks it into the folder: a folder under filesDir when isInternalFolder ("" is filesDir
 * itself), else an absolute path.
 */
class ZipFileDownloader(
    private val context: Context,
    private val fileName: String,
    private val folder: String,
    private val sizeForProgress: Int,
    private val listener: ZipFileDownloaderListener,
    private val isInternalFolder: Boolean
) {

    fun execute(url: String) {
        // Each call starts its own thread, so none of the listener calls happen on the UI thread.
        Thread { download(url) }.start()
    }

    private fun download(url: String) {
        // The temporary file is named after fileName, so two downloads with the same name share
        // it.
        val zipFile = File(context.cacheDir, fileName)
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (connection.responseCode != 200) {
                log("download of $url answered ${connection.responseCode}")
                listener.zipFileFailed()
                // Returning here still runs the finally block below.
                return
            }
            var downloaded = 0L
            // Starting at -1 makes the first chunk always report, even at 0%.
            var percentage = -1
            connection.inputStream.use { input ->
                zipFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var count = input.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        downloaded += count
                        // With sizeForProgress 2,000,000 and 500,000 bytes read, the result is 25.
                        // It is capped at 100 when more arrives than expected, and a size of 0
                        // counts as 1. downloaded is a Long, so the product does not overflow.
                        val newPercentage = minOf(100L, downloaded * 100 / maxOf(1, sizeForProgress)).toInt()
                        // Reporting only on change limits the listener to at most 102 progress
                        // calls.
                        if (newPercentage != percentage) {
                            percentage = newPercentage
                            listener.zipFileDownloading(percentage)
                        }
                        count = input.read(buffer)
                    }
                }
            }
            // An IOException while unpacking is caught below and reported as a failure as well.
            unzip(zipFile, if (isInternalFolder) File(context.filesDir, folder) else File(folder))
        } catch (e: IOException) {
            log("download of $url failed: $e")
            listener.zipFileFailed()
            return
        } finally {
            // The delete runs on success, on failure and on the early return.
            zipFile.delete()
        }
        // Reached only when downloading and unpacking both finished without an IOException.
        listener.zipFileDownloadCompleted()
    }

    private fun unzip(zipFile: File, folder: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Entry names are resolved relative to the target folder.
                val file = File(folder, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are made because a zip may list a file without its folder
                    // entry.
                    file.parentFile?.mkdirs()
                    // copyTo reads the current entry up to its end, then nextEntry moves to the
                    // next.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
