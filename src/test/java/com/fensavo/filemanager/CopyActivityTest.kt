/*
 * Tests CopyActivity, the screen that picks where a copy or cut goes. startFromMain makes the
 * selection in a real MainActivity and carries it over in the intent that activity started.
 * pasteIntoTarget then opens the internal root from the storage rows, enters Target and presses
 * the options bar. paste waits on the main looper until the screen closes, since the transfer
 * finishes off the main thread. setUp lays out a folder with a nested folder and binary files, so
 * that both recursion and byte-exact content are checked.
 */
package com.fensavo.filemanager

import android.content.Intent
import android.os.Environment
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CopyActivityTest {
    /**
     * toByte wraps, so index 200 stores -56. The 3000 bytes run through every byte value, and any
     * copy that alters bytes fails the array checks.
     */
    private val bytes = ByteArray(3000) { it.toByte() }

    @Before
    fun setUp() {
        emptyInternalStorage()
        grantStoragePermissions()
        File(internalStorage, "Album/Inner").mkdirs()
        File(internalStorage, "Album/cover.jpg").writeBytes(bytes)
        File(internalStorage, "Album/Inner/track.mp3").writeBytes(bytes)
        File(internalStorage, "notes.txt").writeText("notes")
        File(internalStorage, "Target").mkdir()
    }

    /** Selects notes.txt and Album in MainActivity, presses the button and starts what it sent. */
    private fun startFromMain(button: Int): CopyActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The long press turns on selection, so the tap on Album then adds it rather than opening
        // it.
        main.longPress("notes.txt")
        main.tap("Album")
        // A device parcels the extras when the activity starts; Robolectric hands on the list itself.
        val selected = ArrayList(main.selectedFiles)
        main.findViewById<View>(button).performClick()
        val sent = shadowOf(main).nextStartedActivity.putExtra("selectedFiles", selected)
        assertEquals(CopyActivity::class.java.name, sent.component!!.className)
        return Robolectric.buildActivity(CopyActivity::class.java, sent).setup().get()
    }

    /** Goes from the /storage rows into internal storage's Target and presses the options bar. */
    private fun pasteIntoTarget(copy: CopyActivity) {
        // Row 0 is the internal storage root, listed before the card.
        copy.list().performItemClick(null, 0, 0)
        copy.tap("Target")
        paste(copy)
    }

    /** Presses the options bar: the tap returns at once and the screen closes when the copy ends. */
    private fun paste(copy: CopyActivity) {
        copy.findViewById<View>(R.id.options).performClick()
        // The screen is still open right after the click, so the paste does not hold the main
        // thread.
        assertFalse(copy.isFinishing)
        copy.awaitFinish()
    }

    @Test
    fun copiesFilesAndFoldersIntoTheFolderOnScreen() {
        val copy = startFromMain(R.id.copy_btn)

        pasteIntoTarget(copy)

        assertEquals("notes", File(internalStorage, "Target/notes.txt").readText())
        assertArrayEquals(bytes, File(internalStorage, "Target/Album/cover.jpg").readBytes())
        assertArrayEquals(bytes, File(internalStorage, "Target/Album/Inner/track.mp3").readBytes())
        // A copy leaves the sources in place.
        assertTrue(File(internalStorage, "notes.txt").exists())
        assertTrue(File(internalStorage, "Album/Inner/track.mp3").exists())
        assertEquals("Copied successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(copy.isFinishing)
    }

    @Test
    fun cutMovesFilesAndFolders() {
        val copy = startFromMain(R.id.cut_btn)
        // Cut mode relabels the paste bar.
        assertEquals("Cut to here", copy.text(R.id.opr_text))

        pasteIntoTarget(copy)

        assertEquals("notes", File(internalStorage, "Target/notes.txt").readText())
        assertArrayEquals(bytes, File(internalStorage, "Target/Album/Inner/track.mp3").readBytes())
        assertFalse(File(internalStorage, "notes.txt").exists())
        // The whole Album tree goes, not just the files directly in it.
        assertFalse(File(internalStorage, "Album").exists())
        assertEquals("Cut successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCutIntoTheFolderItCameFromKeepsItsFiles() {
        val copy = startFromMain(R.id.cut_btn)
        // Pastes into the internal root, which already holds both selected items; this must fail.
        copy.list().performItemClick(null, 0, 0)

        paste(copy)

        assertEquals("notes", File(internalStorage, "notes.txt").readText())
        assertArrayEquals(bytes, File(internalStorage, "Album/Inner/track.mp3").readBytes())
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun browsesStorageFoldersOnlyAndCreatesFolders() {
        // With the card unmounted, only the internal root is offered, shown by its full path.
        ShadowEnvironment.setExternalStorageState(externalStorage, Environment.MEDIA_UNMOUNTED)
        assertEquals(listOf(internalStorage.toString()), Robolectric.buildActivity(CopyActivity::class.java).setup().get().rowNames())
        ShadowEnvironment.setExternalStorageState(externalStorage, Environment.MEDIA_MOUNTED)

        val copy = Robolectric.buildActivity(CopyActivity::class.java).setup().get()
        // Once mounted, the card appears under its folder name, after the internal root.
        assertEquals(listOf(internalStorage.toString(), "extSdCard"), copy.rowNames())
        assertEquals(R.drawable.phone_storage_32, copy.rowDrawable(internalStorage.toString(), R.id.file_icon))
        assertEquals(R.drawable.microsd_card_icon_32, copy.rowDrawable("extSdCard", R.id.file_icon))

        copy.list().performItemClick(null, 0, 0)
        // Only folders are listed: notes.txt is missing here, and Album below shows Inner but not
        // cover.jpg.
        assertEquals(listOf("Album", "Target"), copy.rowNames().sorted())
        copy.tap("Album")
        assertEquals(listOf("Inner"), copy.rowNames())

        copy.findViewById<View>(R.id.create_folder).performClick()
        answerDialog("New")
        assertTrue(File(internalStorage, "Album/New").isDirectory)
        assertEquals(listOf("Inner", "New"), copy.rowNames().sorted())
        assertEquals("Created successfully", ShadowToast.getTextOfLatestToast())

        // Back from Album returns to the internal root, headed Home.
        copy.onBackPressed()
        assertEquals("Home", copy.text(R.id.currentFolder))
        copy.findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(copy.isFinishing)
    }

    @Test
    fun opensAtTheInternalRootForStorageTypeInternalOnceGranted() {
        // Permissions are denied first, so the activity has to ask and cannot list at start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*storagePermissions)
        val intent = Intent().setClassName("com.fensavo.filemanager", CopyActivity::class.java.name)
        val copy = Robolectric.buildActivity(CopyActivity::class.java, intent.putExtra("storageType", "internal")).setup().get()
        assertEquals("Internal Storage", copy.text(R.id.top_head))

        // What the root holds once the app may read it
        File(internalStorage, "Later").mkdir()
        grantStoragePermissions()
        // The two zeros are PERMISSION_GRANTED, one for each requested permission.
        copy.onRequestPermissionsResult(shadowOf(copy).lastRequestedPermission.requestCode, storagePermissions, intArrayOf(0, 0))
        assertEquals("Home", copy.text(R.id.filePath))
        // Later shows only because the listing is read again after the grant.
        assertEquals(listOf("Album", "Later", "Target"), copy.rowNames().sorted())
    }
}
