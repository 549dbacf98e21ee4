/*
 * Checks three AppTool helpers: reading the filename from a Content-Disposition value, choosing a
 * store URI from a file's MIME type and name, and the exceptions openFile throws for a missing
 * file or one with no usable type.
 */
package com.telnevel.aos

import com.telnevel.aos.common.AppTool
import com.telnevel.aos.common.SystemException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class AppToolTest : AppTest() {
    @Test
    fun fileNameFromContentDisposition() {
        // The quoted name keeps its spaces, dots and non-ASCII letters, while a space after the
        // semicolon makes the lookup throw NoSuchElementException.
        assertEquals("재고 report.v2.pdf", AppTool.getFileName("attachment;filename=\"재고 report.v2.pdf\""))
        assertThrows(NoSuchElementException::class.java) { AppTool.getFileName("attachment; filename=\"a.pdf\"") }
    }

    @Test
    fun appStoreSearchByTypeBeforeName() {
        fun store(name: String, mime: String) = AppTool.getAppStoreURI(name, mime).toString()
        // The MIME type decides, not the extension: a.pptx with application/msword searches
        // msword, and text/plain also maps to msword. Types with no mapping fall back to the
        // store's web URL.
        assertEquals("market://search?q=powerpoint", store("a.ppt", "application/vnd.ms-powerpoint"))
        assertEquals("market://search?q=excel", store("a.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        assertEquals("market://search?q=msword", store("a.pptx", "application/msword"))
        assertEquals("market://search?q=zip", store("a.hwp", "application/zip"))
        assertEquals("market://search?q=powerpoint", store("a.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"))
        assertEquals("market://search?q=hancomviewer", store("a.hwp", "application/x-hwp"))
        assertEquals("https://play.google.com/store/apps", store("a.bin", "application/octet-stream"))
        assertEquals("market://search?q=msword", store("a.txt", "text/plain"))
        assertEquals("https://play.google.com/store/apps", store("a.pptx", "image/png"))
    }

    @Test
    fun openFileErrors() {
        val app = RuntimeEnvironment.getApplication()
        val dir = app.getExternalFilesDir(null)!!
        fun open(name: String) = AppTool.openFile(app, File(dir, name).path, "com.telnevel.aos.fileprovider")
        // A path that does not exist throws InvalidFilePath. Existing files with no extension, or
        // with one that has no mapping, throw FailedToOpenFile.
        assertThrows(SystemException.InvalidFilePath::class.java) { open("missing.pdf") }
        File(dir, "noextension").writeText("x")
        assertThrows(SystemException.FailedToOpenFile::class.java) { open("noextension") }
        File(dir, "a.unknown").writeText("x")
        assertThrows(SystemException.FailedToOpenFile::class.java) { open("a.unknown") }
    }
}
