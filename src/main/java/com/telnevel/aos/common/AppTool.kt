/*
 * Stateless helpers that launch system screens and read app or file metadata. installApk and
 * openFile build ACTION_VIEW intents, exposing the file through a FileProvider content URI on
 * Android N and later and a plain file URI before that. openFile and
 * getFileMimeTypeForFileFullName share one extension-to-MIME lookup, and moveAppStore opens a
 * store search chosen from the MIME type. The remaining helpers read version data, the device
 * brand, a temp image path or a header file name.
 */
package com.telnevel.aos.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object AppTool {

    /**
     * The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile throws
     * IllegalArgumentException if file lies outside the paths that provider shares.
     */
    fun installApk(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri: Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The installer needs this grant to read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    /**
     * Uses longVersionCode from Android P on, and the int versionCode widened to Long before that.
     */
    fun getVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0L
        }
    }

    fun getVersionName(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return try {
            packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            e.toString()
        }
    }

    fun getBrandName(): String = Build.BRAND

    fun moveAppSetting(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // NEW_TASK lets the settings screen start from a non-Activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse("package:" + context.packageName)
        context.startActivity(intent)
    }

    /**
     * Builds a timestamped .jpg path in the app's external files dir without creating the file;
     * returns null when that dir is unavailable.
     */
    fun getTempImageFileFullPath(context: Context): File? {
        val storageDir = context.getExternalFilesDir(null) ?: return null
        return File(storageDir.toString() + File.separator + System.currentTimeMillis() + ".jpg")
    }

    @Throws(SystemException.FailedToOpenFile::class, SystemException.InvalidFilePath::class)
    fun openFile(context: Context, uri: String, fileProvider: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW

        val file = File(uri)
        if (!file.exists()) throw SystemException.InvalidFilePath(uri, "File s not exist. URI: $uri")

        val fileName = file.name
        // The text after the last dot is the extension, so "report.v2.xlsx" gives "xlsx"; a name
        // without a dot yields one part and is rejected.
        val splitFileName = fileName.split(".")
        if (splitFileName.size < 2) throw SystemException.FailedToOpenFile("File Extention is Empty. FileName: ${file.name}")
        val fileExtention: String = splitFileName[splitFileName.size - 1]
        // An empty MIME type is turned into null so that both cases throw FailedToOpenFile.
        val mimeType: String? = getFileMimeType(fileExtention)?.ifEmpty { null }
            ?: throw SystemException.FailedToOpenFile("File mimeType is Null. FileName: ${file.name}")

        val fileUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, fileProvider, file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            fileUri = Uri.fromFile(file)
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }

        intent.setDataAndType(fileUri, mimeType)
        context.startActivity(intent)
    }

    private fun getFileMimeType(fileExtension: String): String? {
        var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        // When MimeTypeMap has no entry for xlsm, the Excel type is used; the extension is matched
        // ignoring case.
        if (mimeType.isNullOrEmpty() && fileExtension.equals("xlsm", true)) {
            mimeType = "application/vnd.ms-excel"
        }

        return mimeType
    }

    /**
     * A name without a dot is looked up whole; an unknown extension makes the !! throw
     * NullPointerException.
     */
    fun getFileMimeTypeForFileFullName(fileName: String): String {
        val splitFileName = fileName.split(".")
        val mimeType: String? = getFileMimeType(splitFileName[splitFileName.size - 1])
        return mimeType!!
    }

    // Takes the quoted file name out of a Content-Disposition header value
    fun getFileName(contentDisposition: String): String {
        // Only a part beginning exactly with filename= matches, so a space after the semicolon
        // prevents a match and first throws NoSuchElementException. Index 10 skips filename= and
        // the opening quote, and the end drops the closing quote: filename="a.pdf" gives a.pdf.
        val fileNamePart = contentDisposition.split(";").first { it.startsWith("filename=") }
        return fileNamePart.subSequence(10, fileNamePart.length - 1).toString()
    }

    fun moveAppStore(context: Context, fileName: String, mimeType: String) {
        val uri = getAppStoreURI(fileName, mimeType)
        val goStoreIntent = Intent(Intent.ACTION_VIEW)

        goStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        goStoreIntent.setData(uri)

        context.startActivity(goStoreIntent)
    }

    /**
     * MIME checks run in order, and the file name is consulted only for unmatched application
     * types: an xlsx type ends in "sheet" and maps to the excel search, while a pptx type lacks
     * "powerpoint" and is caught by the "pptx" name check. Text types map to the msword search;
     * anything else opens the store home page.
     */
    fun getAppStoreURI(fileName: String, mimeType: String): Uri {
        return if (mimeType.startsWith("application")) {
            if (mimeType.contains("powerpoint")) {
                Uri.parse("market://search?q=powerpoint")
            } else if (mimeType.contains("excel") or mimeType.contains("sheet")) {
                Uri.parse("market://search?q=excel")
            } else if (mimeType.contains("msword") or mimeType.contains("rtf")) {
                Uri.parse("market://search?q=msword")
            } else if (mimeType.contains("zip")) {
                Uri.parse("market://search?q=zip")
            } else {
                if (fileName.contains("pptx")) {
                    Uri.parse("market://search?q=powerpoint")
                } else if (fileName.contains("hwp")) {
                    Uri.parse("market://search?q=hancomviewer")
                } else {
                    Uri.parse("https://play.google.com/store/apps")
                }
            }
        } else if (mimeType.startsWith("text")) {
            Uri.parse("market://search?q=msword")
        } else {
            Uri.parse("https://play.google.com/store/apps")
        }
    }
}
