/*
 * Checks that each storage shortcut in AnalyzerActivity reopens MainActivity on that storage.
 * openStorage walks the real route: MainActivity's analyze button opens AnalyzerActivity, and the
 * shortcut there starts MainActivity again. It then builds a MainActivity from the intent the
 * analyzer sent, and the tests read its heading and rows. setUp puts one differently named file on
 * each storage, so the single listed name shows which one was opened.
 */
package com.fensavo.filemanager

import android.content.Intent
import android.view.View
import com.razerdp.widget.animatedpieview.AnimatedPieView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnalyzerActivityTest {
    @Before
    fun setUp() {
        emptyInternalStorage()
        grantStoragePermissions()
        File(internalStorage, "phone.txt").writeText("phone")
        File(externalStorage, "card.txt").writeText("card")
    }

    @After
    fun tearDown() {
        // The card lies outside internalStorage, which setUp wipes, so its file must be removed
        // here or later tests would find it there.
        File(externalStorage, "card.txt").delete()
    }

    /** Opens the analyzer from MainActivity, taps the shortcut and starts the MainActivity it asks for. */
    private fun openStorage(shortcut: Int, type: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.analyze).performClick()
        // The analyzer is built from the very intent MainActivity started, so it gets the extras
        // the analyze button set.
        val analyzer = Robolectric.buildActivity(AnalyzerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertNotNull(analyzer.findViewById<AnimatedPieView>(R.id.animatedPieView))

        analyzer.findViewById<View>(shortcut).performClick()
        val intent = shadowOf(analyzer).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(type, intent.getStringExtra("storageType"))
        // Tested as a single bit, since other flags may be set beside it.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun internalShortcutListsInternalStorage() {
        val main = openStorage(R.id.imgInternalStorage, "internal")

        assertEquals("Internal Storage", main.text(R.id.top_head))
        assertEquals(listOf("phone.txt"), main.rowNames())
    }

    @Test
    fun externalShortcutListsExternalStorage() {
        val main = openStorage(R.id.imgExternalStorage, "external")

        assertEquals("External Storage", main.text(R.id.top_head))
        assertEquals(listOf("card.txt"), main.rowNames())
    }
}
