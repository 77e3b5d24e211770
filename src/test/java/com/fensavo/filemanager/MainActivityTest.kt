/*
 * Tests browsing in MainActivity: listing with type icons, the storage permission request and its
 * outcomes, moving into folders and back, and opening files through the app's content provider.
 * startWith picks the storage through the storageType extra. registerViewer adds an app that can
 * view content URIs, so that opening a file has somewhere to go. Most tests grant permissions
 * before start; those that start without them call onRequestPermissionsResult by hand.
 */
package com.fensavo.filemanager

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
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
class MainActivityTest {
    @Before
    fun setUp() = emptyInternalStorage()

    @After
    fun tearDown() {
        // card.mp3 is written outside the wiped internal folder, so it is removed here.
        File(externalStorage, "card.mp3").delete()
    }

    @Test
    fun startListsInternalStorageWithTypeIcons() {
        File(internalStorage, "Music").mkdir()
        File(internalStorage, "photo.jpg").writeText("jpg")
        grantStoragePermissions()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Compared as a set, since the test does not pin the listing order.
        assertEquals(setOf("Music", "photo.jpg"), activity.rowNames().toSet())
        assertEquals(R.drawable.folder_icon_48, activity.rowDrawable("Music", R.id.file_icon))
        assertEquals(R.drawable.image_icon_48, activity.rowDrawable("photo.jpg", R.id.file_icon))
        assertEquals("Home", activity.text(R.id.currentFolder))
    }

    @Test
    fun asksForStoragePermissionsAndListsOnceGranted() {
        File(internalStorage, "a.txt").writeText("a")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Without a grant, start asks for both permissions and sets no adapter.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(storagePermissions, request.requestedPermissions)
        assertNull(activity.list().adapter)

        grantStoragePermissions()
        activity.onRequestPermissionsResult(request.requestCode, storagePermissions, intArrayOf(0, 0))
        assertEquals(listOf("a.txt"), activity.rowNames())
    }

    @Test
    fun aStorageListingMadeBeforeTheGrantIsReadAgain() {
        // The activity starts on internal storage before the grant, and the grant must then
        // refresh its listing.
        val activity = startWith("internal")

        // What the folder holds once the app may read it
        File(internalStorage, "a.txt").writeText("a")
        grantStoragePermissions()
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, storagePermissions, intArrayOf(0, 0))
        assertEquals(listOf("a.txt"), activity.rowNames())
    }

    @Test
    fun deniedPermissionsClearTheAppDataAndRecreate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // The two -1 results are PERMISSION_DENIED.
        activity.onRequestPermissionsResult(5, storagePermissions, intArrayOf(-1, -1))
        // The looper runs so that the work the denial sets off completes.
        idle()

        assertTrue(shadowOf(activity.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
        // A new instance in the controller shows the activity was recreated.
        assertNotSame(activity, controller.get())
    }

    @Test
    fun browsesIntoAFolderAndBack() {
        File(internalStorage, "Docs/Sub").mkdirs()
        grantStoragePermissions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.tap("Docs")
        assertEquals(listOf("Sub"), activity.rowNames())
        // The path line is built from Home, while the folder line shows only the last name.
        assertEquals("Home/Docs", activity.text(R.id.filePath))
        assertEquals("Docs", activity.text(R.id.currentFolder))

        // Back from Docs returns to the root listing and path.
        activity.onBackPressed()
        assertEquals(listOf("Docs"), activity.rowNames())
        assertEquals("Home", activity.text(R.id.filePath))

        // Back at the root finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensFilesThroughTheProviderWithTheirMimeType() {
        // An upper-case JPG still maps to an image type.
        File(internalStorage, "Photo.JPG").writeText("picture")
        File(internalStorage, "manual.pdf").writeText("pdf")
        grantStoragePermissions()
        registerViewer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.tap("Photo.JPG")
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, image.action)
        // Images get a wildcard type, but pdf below gets an exact one.
        assertEquals("image/*", image.type)
        // The URI belongs to the app's own provider, and opening it returns the file's text.
        assertEquals("com.fensavo.filemanager.provider", image.data!!.authority)
        // Read permission on the URI goes with the intent, so the viewer can open it.
        assertTrue(image.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("picture", activity.contentResolver.openInputStream(image.data!!)!!.reader().use { it.readText() })

        activity.tap("manual.pdf")
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)
    }

    @Test
    fun withoutAViewerOpeningToastsNoAppFound() {
        File(internalStorage, "notes.txt").writeText("text")
        grantStoragePermissions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.tap("notes.txt")

        // With no viewer registered nothing starts, and a toast reports it.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensAFileOnExternalStorage() {
        // The file is on the card, and startWith opens external storage.
        File(externalStorage, "card.mp3").writeText("song")
        grantStoragePermissions()
        registerViewer()
        val activity = startWith("external")

        activity.tap("card.mp3")

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("audio/*", opened.type)
        assertEquals("song", activity.contentResolver.openInputStream(opened.data!!)!!.reader().use { it.readText() })
    }

    @Test
    fun anUnmountedEntryUnderStorageIsNoExternalStorage() {
        File(externalStorage, "card.mp3").writeText("song")
        // The card's file exists, but while the card is unmounted the external listing is empty.
        ShadowEnvironment.setExternalStorageState(externalStorage, Environment.MEDIA_UNMOUNTED)
        grantStoragePermissions()

        assertEquals(emptyList<String>(), startWith("external").rowNames())
    }

    private fun startWith(storageType: String): MainActivity {
        // The intent names the class explicitly, and the extra chooses which storage the activity
        // lists.
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.fensavo.filemanager", MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent.putExtra("storageType", storageType)).setup().get()
    }

    private fun registerViewer() {
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(viewer)
        // Matches any content URI of any type with the DEFAULT category, which implicit activity
        // starts require, so every file opened here finds this viewer.
        packageManager.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("*/*")
        })
    }
}
