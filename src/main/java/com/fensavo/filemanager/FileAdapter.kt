/*
 * Binds each FileItem to a recycled or newly inflated file_item row, showing its name, its icon
 * and a background that marks selection.
 */
package com.fensavo.filemanager

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * Resource id 0 is passed because getView inflates its own layout instead of using ArrayAdapter's
 * default text view.
 */
class FileAdapter(context: Activity?, files: ArrayList<FileItem>?) :
    ArrayAdapter<FileItem?>(context!!, 0, files!!) {
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var listViewItem = convertView

        val file = getItem(position)

        // check if listViewItem is used before
        if (listViewItem == null) {
            listViewItem = LayoutInflater.from(context).inflate(
                R.layout.file_item,
                parent, false
            )
        }
// get text view reference
        val textView = listViewItem!!.findViewById<TextView>(R.id.file_name_text_view)
        textView.text = file!!.fileName
        val imageView = listViewItem.findViewById<ImageView>(R.id.file_icon)
        imageView.setImageResource(file.fileIcon)

        // The background is set on every bind, selected or not, because a recycled row keeps the
        // background of the item it showed before.
        if(file.isSelected)
            listViewItem.background = listViewItem.resources.getDrawable(R.drawable.list_item_bg_selected)
        else
            listViewItem.background = listViewItem.resources.getDrawable(R.drawable.list_item_bg)
        // return the view that needs to be displayed
        return listViewItem
    }

}
