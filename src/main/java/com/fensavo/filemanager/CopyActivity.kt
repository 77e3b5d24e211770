/*
 * Lets the user pick a destination folder, then copies or moves a set of selected files into it.
 * The caller passes the sources ("selectedFiles"), their folder ("inputPath"), the mode
 * ("operation") and the root ("storageType"). updateFileList pushes each opened folder onto
 * directoryStack, whose top is the destination, and refreshFileList fills the shared fileList that
 * the adapter shows. Tapping the options row hands the work to JavaUtils on a background thread
 * and closes the screen when it returns. Permissions are checked on each resume, and onResume
 * falls back to the /storage listing when onCreate opened none.
 */
package com.fensavo.filemanager

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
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
import java.io.File
import java.util.Stack

class CopyActivity : AppCompatActivity() {
    companion object {
        private const val PERMISSIONS_COUNT = 2
        private const val PERMISSIONS_REQUEST_CODE = 5

        // Provide here the permissions you will be using
        private val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    /**
     * Every opened folder is pushed, so the top is the folder now shown and the target of copies
     * and new folders; onBackPressed pops to return to the parent.
     */
    val directoryStack = Stack<String>()
    private var listView: ListView? = null
    /**
     * Shared by refreshFileList, which rewrites it in place, and by the adapter, which is rebuilt
     * over this same list on each navigation.
     */
    private var fileList = ArrayList<FileItem>()
    private var fileAdapter: FileAdapter? = null
    /**
     * Set once a listing exists; onResume loads /storage only while it is false, so a listing
     * opened in onCreate is not replaced.
     */
    private var isFileManagerInitialized = false
    private var cancelBtn:TextView? = null
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy)
        supportActionBar!!.hide()
        listView = findViewById(R.id.list_view)
        val createFolder = findViewById<ImageView?>(R.id.create_folder)
        createFolder?.setOnClickListener {
            createFolder()
        }

        cancelBtn =findViewById<TextView?>(R.id.cancel_btn)
        cancelBtn?.setOnClickListener {
            finish()
        }

        val oprText = findViewById<TextView>(R.id.opr_text)
        val oprType = intent.getStringExtra("operation")
        // == is null-safe where equals on the platform String is not: a missing "operation" extra
        // leaves the default label.
        if(oprType == "cut"){
            oprText.text = "Cut to here"
        }

        val type = intent.getStringExtra("storageType")
        // Any other storageType, or none, leaves the stack empty here; onResume then opens
        // /storage.
        when (type) {
            "internal" -> {
                Log.i("FileManager",Environment.getExternalStorageDirectory().toString())

                val topHead = findViewById<TextView>(R.id.top_head)
                topHead.text = "Internal Storage"
                val path = Environment.getExternalStorageDirectory().toString()
                updateFileList(path)
            }
            "external" -> {
                val topHead = findViewById<TextView>(R.id.top_head)
                topHead.text = "External Storage"
                val path = "/storage/extSdCard"
                updateFileList(path)
            }
        }

        val go = findViewById<LinearLayout>(R.id.options)
        val paths = intent.getStringArrayListExtra("selectedFiles")
        val input = intent.getStringExtra("inputPath") + "/"
        go.setOnClickListener {
            if(oprType.equals("copy")){
                Toast.makeText(this, "copying...",Toast.LENGTH_SHORT).show()
            } else{
                Toast.makeText(this, "cutting...",Toast.LENGTH_SHORT).show()
            }
            // The destination is read when the row is tapped, so it is whatever folder is on top
            // at that moment; after opening Home and then DCIM, the target ends in /DCIM/.
            val output = directoryStack.peek()+"/"
            // The copy runs on its own thread so the UI stays responsive; its result is shown on
            // the UI thread.
            Thread {
                val result = JavaUtils().copyFile(input,paths,output)
                runOnUiThread {
                    if(result){
                        // A move is a copy followed by deleting each source, and only after the
                        // copy reported success, so a failed copy never removes the originals.
                        if(oprType.equals("cut")){
                            paths!!.forEach {
                                File(it).deleteRecursively()
                            }
                            Toast.makeText(this,"Cut successfully",Toast.LENGTH_LONG).show()
                        } else{
                            Toast.makeText(this,"Copied successfully",Toast.LENGTH_LONG).show()
                        }
                    } else{
                        Toast.makeText(this,"Operation failed",Toast.LENGTH_LONG).show()
                    }
                    // The screen closes whether the operation succeeded or failed.
                    finish()
                }
            }.start()

        }
    }

    /**
     * Returns true at the first of the two permissions not granted; below Android 6.0 it returns
     * false, because runtime permission checks do not apply there.
     */
    private fun arePermissionsDenied(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in 0 until PERMISSIONS_COUNT) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        PERMISSIONS[i]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return true
                }
            }
        }
        return false
    }


    override fun onResume() {
        super.onResume()
        // Runs on each resume, so returning from the permission dialog re-checks the grant.
        if (arePermissionsDenied()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST_CODE)
        } else {
            if (!isFileManagerInitialized) {
                updateFileList("/storage")
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {
            // When a permission is still denied after the dialog, the app's user data is cleared
            // and the activity is recreated.
            if (arePermissionsDenied()) {
                (getSystemService(ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                recreate()
            } else {
                // Granted: a listing that onCreate made before the grant is read again, and
                // onResume runs again so the first listing loads without waiting for another resume.
                if (isFileManagerInitialized) refreshFileList(directoryStack.peek())
                onResume()
            }
        }
    }

    private fun updateFileList(path: String) {
        // Pushes on every call, which is why in-place reloads, such as after creating a folder, go
        // through refreshFileList, and why onBackPressed pops twice.
        directoryStack.push(path)

        val file = File(path)
        val filePathText = findViewById<TextView>(R.id.filePath)
        val internalDir = Environment.getExternalStorageDirectory().toString()

        // The internal root prefix is shown as Home; for example, the root followed by /DCIM reads
        // Home/DCIM.
        filePathText.text = path.replace(internalDir, "Home")

        val currentFolderText = findViewById<TextView>(R.id.currentFolder)
        if(path == Environment.getExternalStorageDirectory().toString()){
            currentFolderText.text = "Home"
        }else{
            currentFolderText.text = file.name
        }
        // The list is filled before the new adapter is made, and the click handler below captures
        // this call's path to build child paths.
        refreshFileList(path)
        fileAdapter = FileAdapter(this@CopyActivity, fileList)
        listView!!.adapter = fileAdapter
        listView!!.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val fileItem = fileList[position]
                Log.i("FileManager",fileItem.fileName)
                // The internal-root entry at /storage holds a full path, so it is opened as is;
                // every other entry is a bare name joined to the current path, so a volume named X
                // under /storage opens /storage/X.
                if (fileItem.fileName == Environment.getExternalStorageDirectory().toString()) {
                    updateFileList(fileItem.fileName)
                } else {
                    updateFileList("${path}/${fileItem.fileName}")
                }
            }

        isFileManagerInitialized = true
    }

    private fun refreshFileList(path: String) {
        val file = File(path)
        val files = file.listFiles()
        // listFiles returns null for an unreadable or missing folder, which counts as zero entries
        // and shows an empty list.
        val fileCount = files?.size ?: 0
        if (path == "/storage") {
            fileList.clear()
            // At /storage the list has the internal root and, when there is one, the first mounted
            // volume under /storage.
            fileList.add(
                FileItem(
                    Environment.getExternalStorageDirectory().toString(),
                    R.drawable.phone_storage_32
                )
            )
            files?.firstOrNull { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }?.let {
                fileList.add(
                    FileItem(
                        it.name,
                        R.drawable.microsd_card_icon_32
                    )
                )
            }
        } else {
            fileList.clear()
            // Only directories are listed, since the screen chooses a destination folder; plain
            // files are skipped.
            for (i in 0 until fileCount) {
                val entry = files!![i]

                if (entry.isDirectory) {
                    fileList.add(FileItem(entry.name, R.drawable.folder_icon_48))
                }
            }
        }
        // The adapter is null until updateFileList has made it; an in-place refresh redraws the
        // rows through this call.
        fileAdapter?.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The top is the folder on screen and updateFileList pushes again, so both pops are
        // needed: [/storage, A, A/B] pops A/B and A, then pushing A leaves [/storage, A].
        if(directoryStack.size > 1){
            directoryStack.pop()
            val parentPath = directoryStack.pop()
            updateFileList(parentPath)
        } else{
            finish()
        }
    }

    private fun createFolder(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Create Folder")
        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        builder.setView(input)
        builder.setPositiveButton("Create"
        ) { _, _ ->
            val name = input.text
            // An empty name is rejected; mkdir also returns false when the folder already exists
            // or cannot be made, which shows Error.
            if(name.length > 0){
                val created = File(directoryStack.peek()+"/"+name).mkdir()
                if(created){
                    Toast.makeText(this,"Created successfully",Toast.LENGTH_LONG).show()
                    val path = directoryStack.peek()
                    // Reloads in place without pushing, so the stack and back navigation stay
                    // unchanged.
                    refreshFileList(path)
                }else{
                    Toast.makeText(this,"Error",Toast.LENGTH_LONG).show()
                }
            }else{
                Toast.makeText(this,"Invalid Name",Toast.LENGTH_LONG).show()
            }
        }
        builder.setNegativeButton("Cancel"
        ) {dialog, _ -> dialog?.cancel() }
        builder.show()
    }

}
