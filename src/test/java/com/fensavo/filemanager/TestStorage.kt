package com.fensavo.filemanager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** MainActivity reads the internal storage path once a run, so every test uses this one folder. */
val internalStorage: File = File("target/internal-storage").absoluteFile

/** The device's external storage, the first entry under /storage; .ci/run makes it. */
val externalStorage = File("/storage/extSdCard")

fun emptyInternalStorage() {
    internalStorage.deleteRecursively()
    internalStorage.mkdirs()
    ShadowEnvironment.setExternalStorageDirectory(internalStorage.toPath())
}

fun grantStoragePermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.list(): ListView = findViewById(R.id.list_view)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.rowNames() = list().let { list -> (0 until list.count).map { (list.getItemAtPosition(it) as FileItem).fileName } }

fun Activity.row(name: String) = rowNames().indexOf(name).also { check(it >= 0) { "no row $name in ${rowNames()}" } }

fun Activity.tap(name: String) {
    list().performItemClick(null, row(name), 0)
    idle()
}

fun Activity.longPress(name: String) {
    list().onItemLongClickListener.onItemLongClick(list(), null, row(name), 0)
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
