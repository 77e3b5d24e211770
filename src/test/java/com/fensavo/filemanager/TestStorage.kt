package com.fensavo.filemanager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** MainActivity reads the internal storage path once a run, so every test uses this one folder. */
val internalStorage: File = File("target/internal-storage").absoluteFile

/** The device's external storage, the mounted volume under /storage; .ci/run makes it. */
val externalStorage = File("/storage/extSdCard")

fun emptyInternalStorage() {
    internalStorage.deleteRecursively()
    internalStorage.mkdirs()
    ShadowEnvironment.setExternalStorageDirectory(internalStorage.toPath())
    ShadowEnvironment.setExternalStorageState(externalStorage, Environment.MEDIA_MOUNTED)
}

val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun grantStoragePermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storagePermissions)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.list(): ListView = findViewById(R.id.list_view)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.rowNames() = list().let { list -> (0 until list.count).map { (list.getItemAtPosition(it) as FileItem).fileName } }

fun Activity.row(name: String) = rowNames().indexOf(name).also { check(it >= 0) { "no row $name in ${rowNames()}" } }

fun Activity.tap(name: String) {
    list().performItemClick(null, row(name), 0)
    idle()
}

/** Holds a finger on the row past the long-press timeout, then lifts it, as a user does. */
fun Activity.longPress(name: String) {
    val list = list()
    val child = list.getChildAt(row(name) - list.firstVisiblePosition)
    val x = child.width / 2f
    val y = child.top + child.height / 2f
    val down = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100L))
    list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    idle()
}

/** Runs the main looper until the activity finishes, as the copy thread's result reaches it. */
fun Activity.awaitFinish() {
    val deadline = System.currentTimeMillis() + 10_000
    while (!isFinishing && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        idle()
    }
}

/** The drawable resource that the adapter's row view shows in the view with this id, or as background. */
fun Activity.rowDrawable(name: String, id: Int? = null): Int {
    val view = list().adapter.getView(row(name), null, list())
    val drawable = if (id == null) view.background else view.findViewById<ImageView>(id).drawable
    return shadowOf(drawable).createdFromResId
}

/** Types the text into the open dialog's field and presses its positive button. */
fun answerDialog(text: String) {
    val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    (shadowOf(dialog).view as EditText).setText(text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
