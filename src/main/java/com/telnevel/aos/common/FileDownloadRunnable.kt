/*
 * Copies an input stream to the file at path in 1024-byte chunks on whichever thread runs it,
 * reporting through handler messages whose obj is a Download: Start first, then Ing for each chunk
 * read, then End at end of stream or Error on an IOException. Both streams are closed in finally
 * whatever the outcome, so the caller hands ownership of inputStream to this runnable.
 */
package com.telnevel.aos.common

import android.os.Handler
import android.os.Message
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileDownloadRunnable(
    private val inputStream: InputStream,
    private val contentLength: Long,
    private val path: String,
    private val handler: Handler
) : Runnable {
    override fun run() {
        var fileOutputStream: FileOutputStream? = null
        try {
            val startMsg = Message()
            startMsg.obj = Download.Start
            handler.sendMessage(startMsg)

            val apkFile = File(path)
            val bytes = ByteArray(1024)
            fileOutputStream = FileOutputStream(apkFile)
            var totalReadByte = 0F
            while (true) {
                val length = inputStream.read(bytes)
                if (length == -1) {
                    val completeMsg = Message()
                    completeMsg.obj = Download.End(path)
                    handler.sendMessage(completeMsg)
                    fileOutputStream.flush()
                    break
                } else {
                    totalReadByte += length
                    // Percent is cumulative bytes over contentLength: 512 of 2048 bytes gives 25.
                    val percent = (totalReadByte / contentLength * 100).toInt()
                    val msg = Message()
                    msg.obj = Download.Ing(percent)
                    handler.sendMessage(msg)
                    fileOutputStream.write(bytes, 0, length)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            val errorMsg = Message()
            errorMsg.obj = Download.Error(e)
            handler.sendMessage(errorMsg)
        } finally {
            inputStream.close()
            fileOutputStream?.close()
        }
    }
}
