/*
 * Tests editing in MainActivity: selecting rows by long press and tap, and creating, deleting and
 * renaming through its buttons and dialogs. Each test writes files into the emptied internal
 * folder and starts the activity with permissions granted. It drives the activity through the
 * shared helpers, then checks the disk, the rows and the latest toast.
 */
package com.fensavo.filemanager

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityEditTest {
    @Before
    fun setUp() {
        emptyInternalStorage()
        grantStoragePermissions()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun longPressSelectsAndTapsToggle() {
        File(internalStorage, "a.txt").writeText("a")
        File(internalStorage, "b.txt").writeText("b")
        val activity = start()
        val options = activity.findViewById<View>(R.id.options)
        val rename = activity.findViewById<View>(R.id.rename_btn)

        // The long press selects a.txt alone, shows its selected background and brings up the
        // options bar.
        activity.longPress("a.txt")
        assertEquals(R.drawable.list_item_bg_selected, activity.rowDrawable("a.txt"))
        assertEquals(R.drawable.list_item_bg, activity.rowDrawable("b.txt"))
        assertEquals(View.VISIBLE, options.visibility)

        // With two rows selected, rename is disabled and dimmed to half alpha.
        activity.tap("b.txt")
        assertFalse(rename.isEnabled)
        assertEquals(0.5f, rename.alpha)

        // A second tap unselects b.txt, and with one row left, rename works again.
        activity.tap("b.txt")
        assertTrue(rename.isEnabled)
        assertEquals(1.0f, rename.alpha)

        // Unselecting the last row leaves selection mode and hides the bar.
        activity.tap("a.txt")
        assertEquals(View.GONE, options.visibility)
        assertEquals(R.drawable.list_item_bg, activity.rowDrawable("a.txt"))

        // A long press on a selected row unselects it, and no tap follows when the finger lifts.
        activity.longPress("a.txt")
        activity.longPress("b.txt")
        activity.longPress("b.txt")
        assertEquals(R.drawable.list_item_bg, activity.rowDrawable("b.txt"))
        // After a.txt on, b.txt on and b.txt off, this press unselects a.txt, the last selected
        // row, which ends selection.
        activity.longPress("a.txt")
        assertEquals(View.GONE, options.visibility)
        assertEquals(listOf("a.txt", "b.txt"), activity.rowNames().sorted())
        // A stray tap on a file would have toasted, as no viewer is registered, and none did.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun createsAFolderWhereItStands() {
        File(internalStorage, "Docs").mkdir()
        val activity = start()
        // The folder is made in Docs, the folder on screen, and the list refreshes to show it.
        activity.tap("Docs")
        val createFolder = activity.findViewById<View>(R.id.create_folder)

        createFolder.performClick()
        answerDialog("Letters")
        assertTrue(File(internalStorage, "Docs/Letters").isDirectory)
        assertEquals(listOf("Letters"), activity.rowNames())
        assertEquals("Created successfully", ShadowToast.getTextOfLatestToast())

        createFolder.performClick()
        // An empty name is refused.
        answerDialog("")
        assertEquals("Invalid Name", ShadowToast.getTextOfLatestToast())

        createFolder.performClick()
        // A name already taken gives Error.
        answerDialog("Letters")
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletesSelectedFilesAndFoldersWithTheirContents() {
        File(internalStorage, "Album/Inner").mkdirs()
        File(internalStorage, "Album/Inner/photo.jpg").writeText("jpg")
        File(internalStorage, "notes.txt").writeText("notes")
        File(internalStorage, "keep.txt").writeText("keep")
        val activity = start()

        // Selects a folder holding a subfolder and a file, plus a plain file.
        activity.longPress("Album")
        activity.tap("notes.txt")
        activity.findViewById<View>(R.id.delete_btn).performClick()

        assertFalse(File(internalStorage, "Album").exists())
        assertFalse(File(internalStorage, "notes.txt").exists())
        assertEquals(listOf("keep.txt"), activity.rowNames())
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun renamesTheSelectedFileInItsFolder() {
        File(internalStorage, "old.txt").writeText("content")
        val activity = start()

        activity.longPress("old.txt")
        activity.findViewById<View>(R.id.rename_btn).performClick()
        // An empty new name is refused, which leaves old.txt to be renamed next.
        answerDialog("")
        assertEquals("Invalid Name", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.rename_btn).performClick()
        answerDialog("new.txt")
        // The content moves with the name, in the same folder.
        assertEquals("content", File(internalStorage, "new.txt").readText())
        assertEquals(listOf("new.txt"), activity.rowNames())
        assertEquals("Renamed successfully", ShadowToast.getTextOfLatestToast())
    }
}
