/*
 * Holds one list entry: a name or path, its icon resource id and a selection flag.
 */
package com.fensavo.filemanager

class FileItem(val fileName: String, val fileIcon: Int, var isSelected:Boolean = false)
