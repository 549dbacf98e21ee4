/*
 * Handles DownloadManager completion broadcasts by querying the finished download's row and
 * passing the local file's name to a callback when the download succeeded. onReceive reads the
 * local URI first and then the status, and each read uses its own cursor closed by use.
 */
package com.telnevel.aos.receiver

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

internal class DownloadReceiver(private var fileDownloadCallback: FileDownloadCallback) :
    BroadcastReceiver() {

    interface FileDownloadCallback {
        fun onDownloadComplete(fileUri: String)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            return

        val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return

        // Both lookups read the row of the download that this broadcast reports complete.
        val query = DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))

        // A missing row or a null local URI ends handling before the status is checked.
        val fileUri = getDownloadFileUri(downloadManager, query) ?: return

        if (!getDownloadState(downloadManager, query))
            return

        // The callback receives only the file name, without its directory.
        val file = File(Uri.parse(fileUri).path!!)

        fileDownloadCallback.onDownloadComplete(file.name)
    }

    /**
     * Suppresses the lint warning that getColumnIndex may return -1.
     */
    @SuppressLint("Range")
    private fun getDownloadState(downloadManager: DownloadManager, query: DownloadManager.Query): Boolean {
        downloadManager.query(query).use { cursor ->
            return if (cursor.moveToFirst()) cursor.count > 0 &&
                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
            else false
        }
    }

    @SuppressLint("Range")
    private fun getDownloadFileUri(downloadManager: DownloadManager, query: DownloadManager.Query): String? {
        downloadManager.query(query).use { cursor ->
            return if (cursor.moveToFirst())
                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) else null
        }
    }
}
