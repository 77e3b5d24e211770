/*
 * Checks the type name JavaUtils gives a path and the icon each type name maps to.
 */
package com.fensavo.filemanager

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JavaUtilsTest {
    private val utils = JavaUtils()

    @Before
    fun setUp() = emptyInternalStorage()

    @Test
    fun checkFileTypeIgnoresCaseAndPutsFoldersFirst() {
        // Extensions match regardless of case, so MP4, DOCX and Pdf all classify.
        assertEquals("video", utils.checkFileType("$internalStorage/Clip.MP4"))
        assertEquals("document", utils.checkFileType("$internalStorage/Letter.DOCX"))
        assertEquals("pdf", utils.checkFileType("$internalStorage/manual.Pdf"))
        // An extension outside the known groups gives unknown.
        assertEquals("unknown", utils.checkFileType("$internalStorage/archive.tar"))
        // A folder named like a video is still a directory, so the directory check comes before
        // the extension one.
        File(internalStorage, "trip.mp4").mkdir()
        assertEquals("directory", utils.checkFileType("$internalStorage/trip.mp4"))
    }

    @Test
    fun produceFileIconGivesEachTypeItsIcon() {
        val icons = mapOf(
            "directory" to R.drawable.folder_icon_48, "image" to R.drawable.image_icon_48,
            "audio" to R.drawable.audio_icon_48, "video" to R.drawable.video_icon_48,
            "pdf" to R.drawable.pdf_icon_64, "spreadsheet" to R.drawable.xls_icon_32,
            "text" to R.drawable.txt_icon_32, "document" to R.drawable.document_icon_32,
            "zip" to R.drawable.zip_icon_32, "presentation" to R.drawable.ppt_icon_32,
            "unknown" to R.drawable.unknown_icon_64,
        )
        // The type is the assertion message, so a failure names the type whose icon is wrong.
        icons.forEach { (type, icon) -> assertEquals(type, icon, utils.produceFileIcon(type)) }
    }
}
