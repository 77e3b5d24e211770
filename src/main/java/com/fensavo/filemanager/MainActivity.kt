/*
 * Lets the user browse a storage root, open files in other apps, and create, delete, rename, copy
 * or cut entries. Each call to updateFileList pushes a directory onto directoryStack, refills the
 * shared fileList through refreshFileList, and rebinds the list's tap and long-press listeners to
 * that directory. Long presses move the screen into a "select" mode that collects absolute paths
 * in selectedFiles and shows the options bar. Every refresh ends in resetDirectory, so the
 * selection is dropped each time a listing is reloaded. Storage permissions are checked in
 * onResume before the first listing there.
 */
package com.fensavo.filemanager

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.util.Stack

class MainActivity : AppCompatActivity() {

    /**
     * Entries of the directory on show; the list object is reused across refreshes so the adapter
     * built on it only needs notifyDataSetChanged.
     */
    var fileList = ArrayList<FileItem>()
    var fileAdapter : FileAdapter? = null
    lateinit var listView : ListView
    /**
     * Absolute paths of the selected entries; delete, rename, copy and cut all work from this
     * list, and rename and the refreshes use only its first element.
     */
    var selectedFiles = arrayListOf<String>()
    var optionsLayout : LinearLayout? = null
    val deleteBtn by lazy { findViewById<LinearLayout>(R.id.delete_btn) }
    val renameBtn by lazy { findViewById<LinearLayout>(R.id.rename_btn) }
    val copyBtn by lazy { findViewById<LinearLayout>(R.id.copy_btn) }
    val cutBtn by lazy { findViewById<LinearLayout>(R.id.cut_btn) }

    /**
     * Holds "select" while at least one entry is selected and "explore" otherwise; it stays empty
     * until resetDirectory first runs.
     */
    var mode = ""

    /**
     * The top is the directory now listed; updateFileList pushes one entry per listing, and
     * onBackPressed relies on that.
     */
    val directoryStack = Stack<String>()





    companion object{

        private const val PERMISSIONS_REQUEST_CODE = 5
        // Computed once, when the companion object is first used, and shared by every instance of
        // the activity.
        private val INTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().toString()
        private const val PERMISSIONS_COUNT = 2
        private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Shared across instances and reassigned in each onCreate.
        private var EXTERNAL_STORAGE_PATH = ""

    }
    
    private var isFileManagerInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar!!.hide()

        listView = findViewById(R.id.list_view)
        // Reading the lazy properties here makes them look up their views now rather than on first
        // use.
        copyBtn
        cutBtn
        renameBtn

        // Handle analyze click
        val analyzeButton = findViewById<ImageView>(R.id.analyze)
        analyzeButton?.setOnClickListener {
            val intent = Intent(this@MainActivity, AnalyzerActivity::class.java)
            startActivity(intent)
        }

        // Handle create folder click
        val createFolderButton = findViewById<ImageView>(R.id.create_folder)
        createFolderButton?.setOnClickListener {
            createFolder()
        }

        // The first mounted volume under /storage is taken as the external storage root
        val extPath = File("/storage")
        // listFiles() is null for an unreadable /storage and the array can be empty; with no
        // mounted volume the path stays empty.
        EXTERNAL_STORAGE_PATH = extPath.listFiles()?.firstOrNull { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }?.absolutePath ?: ""

        // Check if storage type and load appropriate path
        intent.getStringExtra("storageType")?.let {
            // Any other value, or no extra at all, lists nothing here; onResume then lists the
            // internal root because the manager is not yet initialized.
            if (it == "internal") {
                Log.i("fm-debug", INTERNAL_STORAGE_PATH)
                findViewById<TextView>(R.id.top_head).setText("Internal Storage")
                updateFileList(INTERNAL_STORAGE_PATH)
            } else if (it == "external") {
                findViewById<TextView>(R.id.top_head).setText("External Storage")
                updateFileList(EXTERNAL_STORAGE_PATH)
            }
        }

        optionsLayout = findViewById(R.id.options)

        // Handle option button clicks
        deleteBtn?.setOnClickListener {
            deleteFiles()
        }
        renameBtn?.setOnClickListener {
            renameFile()
        }
        copyBtn?.setOnClickListener {
            copyFile()
        }
        cutBtn?.setOnClickListener {
            cutFile()
        }

        // Starts the screen in explore mode with the options bar hidden.
        resetDirectory()

    }

    private fun arePermissionsDenied(): Boolean {
        // Below Android M permissions are granted at install time, so none can be denied at run
        // time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false

        // PERMISSIONS_COUNT matches the two entries of PERMISSIONS; the first permission not
        // granted ends the check.
        for (i in 0 until PERMISSIONS_COUNT) {
            if (ContextCompat.checkSelfPermission(this, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()

        // onResume runs again after the permission dialog closes, so the listing is loaded only
        // once both permissions are held.
        if (arePermissionsDenied()) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST_CODE)
            return
        }

        // Only initialize if not already done
        if (!isFileManagerInitialized) {
            // Skipped when onCreate already listed a storage root, so returning to the activity
            // keeps the current directory and stack.
            updateFileList(INTERNAL_STORAGE_PATH)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults means the permission request was interrupted, and nothing is done
        // then.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (arePermissionsDenied()) {
                // If permissions are denied, clear the app data and restart the activity
                (this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                recreate()
            } else {
                // Resume the app normally if permissions are granted; a listing that onCreate made
                // before the grant is read again.
                if (isFileManagerInitialized) refreshFileList(directoryStack.peek())
                onResume()
            }
        }
    }




    private fun updateFileList(path : String) {
        Log.i("internal-path",path)
        directoryStack.push(path)
        val file = File(path)

        // The storage root is shown as "Home"; if the root were /storage/emulated/0, then
        // /storage/emulated/0/DCIM would display as Home/DCIM.
        findViewById<TextView>(R.id.filePath).setText(path.replace(INTERNAL_STORAGE_PATH,"Home"))
        findViewById<TextView>(R.id.currentFolder)
            .setText(if (path == INTERNAL_STORAGE_PATH) "Home" else file.name)

        refreshFileList(path)
        // A new adapter is built on each navigation, always over the same fileList object.
        fileAdapter = FileAdapter(this,fileList)

        listView.adapter = fileAdapter

        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // pos indexes fileList directly, so the list must still match what the adapter
                // shows.
                val item = fileList[pos]
                // In select mode a tap toggles the entry instead of opening it.
                if(mode == "select"){
                    if(item.isSelected){
                        unSelectFile(pos,path+"/${item.fileName}")
                    }else{
                        selectFile(pos,path+"/"+item.fileName)
                    }
                }else{
                    Log.i("fm-debug", item.fileName)
                    val filePath = directoryStack.peek() + "/" + item.fileName
                    val itemFile = File(filePath)
                    if(itemFile.isDirectory){
                        // Entering a subdirectory pushes it, so Back can return to this directory.
                        updateFileList(path + "/"+item.fileName)
                    }else{
                        val fileType = JavaUtils().checkFileType(filePath)
                        val intent = Intent().apply{
                            setAction(Intent.ACTION_VIEW)
                        }
                        // The authority must equal the one the app declares for its FileProvider,
                        // or getUriForFile throws.
                        val fileUri = FileProvider.getUriForFile(this@MainActivity, applicationContext.packageName + ".provider", File(filePath))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        if (fileType == "image") {
                            intent.setDataAndType(fileUri, "image/*")
                        } else if (fileType == "video") {
                            intent.setDataAndType(fileUri, "video/*")
                        } else if (fileType == "audio") {
                            intent.setDataAndType(fileUri, "audio/*")
                        } else if (fileType == "pdf") {
                            intent.setDataAndType(fileUri, "application/pdf")
                        } else if (fileType == "text") {
                            intent.setDataAndType(fileUri, "text/plain")
                        } else if (fileType == "zip") {
                            intent.setDataAndType(fileUri, "application/zip")
                        } else if (fileType == "document") {
                            intent.setDataAndType(fileUri, "application/msword")
                        } else if (fileType == "presentation") {
                            intent.setDataAndType(fileUri, "application/vnd.ms-powerpoint")
                        } else if (fileType == "spreadsheet") {
                            intent.setDataAndType(fileUri, "application/vnd.ms-excel")
                        } else {
                            intent.setDataAndType(fileUri, "*/*")
                        }

                        // Without this check startActivity would throw when no installed app
                        // handles the intent.
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        } else {
                            Toast.makeText(this@MainActivity, "No app found", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
        })

        listView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            // Returns true whether this press selects or unselects an item, marking the long press
            // as handled so no tap follows it.
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long): Boolean {
                // A long press works in either mode; selecting puts the screen into select mode
                // through selectFile, and the options bar is shown only on that path.
                if (fileList[pos].isSelected){
                    unSelectFile(pos,path+"/${fileList[pos].fileName}")
                }else{
                    selectFile(pos,path+"/${fileList[pos].fileName}")
                    optionsLayout?.visibility = View.VISIBLE
                }
                return true
            }
        })

        isFileManagerInitialized = true
    }

    private fun refreshFileList(path: String) {
        val dir = File(path)
        // listFiles returns null for a path that is unreadable or not a directory; the length then
        // falls to 0 and the list is shown empty.
        val files = dir.listFiles()
        val length = files?.size ?: 0

        fileList.clear()
        for (i in 0 until length) {
            // The non-null assertion holds because the loop only runs when files has at least one
            // element.
            val itemExt = JavaUtils().checkFileType(files!![i].absolutePath)
            val icon = JavaUtils().produceFileIcon(itemExt)
            fileList.add(FileItem(files[i].name,icon))
        }
        fileAdapter?.notifyDataSetChanged()
        // Every reload clears the selection and hides the options bar, including after delete,
        // rename, copy and cut.
        resetDirectory()
    }

    private fun resetDirectory(){
        mode="explore"
        selectedFiles.clear()
        optionsLayout?.visibility = View.GONE
        renameBtn?.alpha = 1.0f
        renameBtn?.isEnabled = true
    }

    private fun selectFile(pos: Int, filePath: String){
        fileList[pos].isSelected = true
        selectedFiles.add(filePath)
        fileAdapter?.notifyDataSetChanged()
        mode = "select"
        // Rename acts only on selectedFiles[0], so it is greyed out and disabled once two or more
        // entries are selected.
        if(selectedFiles.size > 1){
            renameBtn?.alpha = 0.5f
            renameBtn?.isEnabled = false
        }
    }

    private fun unSelectFile(pos: Int, filePath: String){
        fileList[pos].isSelected = false
        removeFileFromSelectedFiles(filePath)
        // Removing the last selection returns the screen to explore mode.
        if (selectedFiles.isEmpty()){
            mode = "explore"
            optionsLayout?.visibility = View.GONE
        }
        fileAdapter?.notifyDataSetChanged()
        // Rename is re-enabled when exactly one selection remains; for example, selecting A and B
        // disables it, and unselecting B brings it back.
        if(selectedFiles.size == 1){
            renameBtn?.alpha = 1.0f
            renameBtn?.isEnabled = true
        }
    }

    /**
     * Removes only the first matching path, so a duplicate path would stay in the list once.
     */
    private fun removeFileFromSelectedFiles(filePath: String) {
        for (i in 0 until selectedFiles.size) {
            if (selectedFiles[i] == filePath) {
                // The loop must stop right after removeAt, since the list has shrunk and the loop
                // bound was fixed at its old size.
                selectedFiles.removeAt(i)
                break
            }
        }
    }


    override fun onBackPressed() {
        // Two pops are needed because updateFileList pushes the path again; for example, [Home,
        // Home/DCIM] becomes empty after both pops and returns to [Home] when Home is pushed back.
        if (directoryStack.count() > 1) {
            directoryStack.pop()
            val path = directoryStack.pop()
            updateFileList(path)
        } else {
            // Handle the case where there is only one directory in the stack
            finish()
        }
    }

    /**
     * Shows a dialog with a text field and creates the named folder inside the directory on top of
     * the stack.
     */
    private fun createFolder(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Create Folder")
        val editText = EditText(this)
        editText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        builder.setView(editText)
        builder.setPositiveButton("Create", object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                val folderName = editText.text
                if(folderName.length > 0){
                    val newFile = File(directoryStack.peek()+"/"+folderName)
                    // mkdir returns false when the folder already exists or cannot be made, and
                    // the dialog then shows "Error".
                    val created = newFile.mkdir()
                    if(created){
                        Toast.makeText(this@MainActivity,"Created successfully",Toast.LENGTH_LONG).show()
                        refreshFileList(directoryStack.peek())
                    }else{
                        Toast.makeText(this@MainActivity,"Error",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@MainActivity,"Invalid Name",Toast.LENGTH_LONG).show()
                }

            }

        })
        builder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                // Cancel the dialog
                di?.cancel()
            }
        })
        builder.show()
    }

    private fun deleteFiles() {
        val len = selectedFiles.size
        var deleted = true
        for(i in 0 until len){
            // deleteRecursively is called before the && so that every path is tried after a
            // failure; for example, if the second of three paths fails, deleted becomes false and
            // the third is still deleted.
            deleted = File(selectedFiles[i]).deleteRecursively() && deleted
        }
        // Lists the parent of the first selected path again, which is the directory on show
        // because selections are made within one listing.
        refreshFileList(File(selectedFiles[0]).parentFile!!.absolutePath)
        Toast.makeText(this,if (deleted) "Deleted successfully" else "Error",Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a dialog and renames the single selected entry, keeping it in its parent directory.
     */
    private fun renameFile(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Rename")
        val editText = EditText(this)
        editText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        builder.setView(editText)
        builder.setPositiveButton("Save", object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                val newName = editText.text
                if(newName.length > 0){
                    val file = File(selectedFiles[0])
                    // renameTo reports failure as false rather than by throwing, and that case
                    // shows "Error".
                    val success = file.renameTo(File("${File(selectedFiles[0]).parentFile!!.absolutePath}/${newName}"))
                    if(success){
                        Toast.makeText(this@MainActivity,"Renamed successfully",Toast.LENGTH_LONG).show()
                        // The parent of the old path is unchanged by the rename, so it still names
                        // the directory to reload.
                        refreshFileList(File(selectedFiles[0]).parentFile!!.absolutePath)
                    }else{
                        Toast.makeText(this@MainActivity,"Error",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@MainActivity,"Invalid Name",Toast.LENGTH_LONG).show()
                }

            }

        })
        builder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                // Cancel the dialog
                di?.cancel()
            }
        })
        builder.show()
    }

    class GenericFileProvider : FileProvider()

    /**
     * Passes the selection, the current directory and the "copy" operation to CopyActivity.
     */
    private fun copyFile(){
        val intent = Intent(this, CopyActivity::class.java)
        intent.putExtra("selectedFiles", selectedFiles)
        intent.putExtra("inputPath",directoryStack.peek())
        intent.putExtra("operation","copy")
        this@MainActivity.startActivity(intent)
        /**
         * This runs right after startActivity and, through resetDirectory, clears the selection in
         * this activity.
         */
        refreshFileList(File(selectedFiles[0]).parentFile!!.absolutePath)
    }
    /**
     * Same as copyFile except for the "cut" operation value passed to CopyActivity.
     */
    private fun cutFile(){
        val intent = Intent(this, CopyActivity::class.java)
        intent.putExtra("selectedFiles", selectedFiles)
        intent.putExtra("inputPath",directoryStack.peek())
        intent.putExtra("operation","cut")
        this@MainActivity.startActivity(intent)
        refreshFileList(File(selectedFiles[0]).parentFile!!.absolutePath)
    }

    

}
