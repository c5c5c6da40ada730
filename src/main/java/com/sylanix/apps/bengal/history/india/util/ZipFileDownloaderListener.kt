package com.sylanix.apps.bengal.history.india.util

/**
 * What a ZipFileDownloader reports, from its download thread.
 */
abstract class ZipFileDownloaderListener {
    abstract fun zipFileDownloading(percentage: Int)

    abstract fun zipFileDownloadCompleted()

    abstract fun zipFileFailed()
}
