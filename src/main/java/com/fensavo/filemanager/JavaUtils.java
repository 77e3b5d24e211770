package com.fensavo.filemanager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class JavaUtils {

    public JavaUtils() {

    }

    /**
     * The copying process depends upon the type of the item and the action is forwarded
     * for further copying processing accordingly.
     *
     * @param source   Source directory from where copy has to be started
     * @param files    A list of files and directories (with directory structure) that have to be pasted
     * @param location Destination directory where files have to be pasted
     * @return true only if every item was copied
     */
    public boolean copyFile(String source, ArrayList<String> files, String location) {
        File file;
        boolean copied = true;
        for (int i = 0; i < files.size(); i++) {
            file = new File(files.get(i));

            if (file.isDirectory()) {
                copied &= copyDirectory(source, file.getName(), location);
            } else if (file.isFile()) {
                copied &= copySingleFile(source, file.getName(), location);
            }
        }
        return copied;
    }

    /**
     * If item is a directory, it is created in the destination and its contents are
     * iterated and copied into it recursively.
     *
     * @param source         Source directory
     * @param dirName        item that has to be pasted(with directory structure)
     * @param destinationDir Destination directory
     * @return false if the directory or any of its contents was not copied
     */
    public boolean copyDirectory(String source, String dirName, String destinationDir) {

        File newDestinationDir = new File(destinationDir + dirName);

        // mkdir creates only the last level and returns false if the directory already exists, so
        // its parent under destinationDir must already be present. An existing one is a failure.
        boolean copied = newDestinationDir.mkdir();
        if (copied) {
            // copy the contents only if the destination directory was newly created
            String newSource, newDestination;
            File sourceDir = new File(source + dirName);
            File[] files = sourceDir.listFiles();
            // null when the source directory cannot be listed
            if (files == null) return false;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Child paths carry explicit separators, so each recursive call gets source
                    // and destination directories ending in "/", as the path concatenation
                    // requires.
                    newSource = source + "/" + dirName + "/";
                    newDestination = destinationDir + "/" + dirName + "/";
                    copied &= copyDirectory(newSource, files[i].getName(), newDestination);
                } else if (files[i].isFile()) {
                    newSource = source + "/" + dirName + "/";
                    newDestination = destinationDir + "/" + dirName + "/";
                    copied &= copySingleFile(newSource, files[i].getName(), newDestination);
                }
            }
        }
        return copied;
    }

    /**
     * @param source      Source directory from where copy has to be started
     * @param fileName    A single file  to be pasted
     * @param destination Destination directory where files have to be pasted
     * @return false if the file was not copied
     */

    public boolean copySingleFile(String source, String fileName, String destination) {
        try {
            // Creates the whole destination chain first, because FileOutputStream cannot open a
            // file in a directory that does not exist.
            File file = new File(destination);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Opening the output empties it, so a file pasted into its own folder would be lost.
            if (new File(source + fileName).getCanonicalFile().equals(new File(destination + fileName).getCanonicalFile())) {
                return false;
            }
            // The streams are closed also when opening the output, reading or writing fails.
            try (InputStream input = new FileInputStream(source + fileName);
                 OutputStream output = new FileOutputStream(destination + fileName)) {
                // Copies in 1024-byte chunks. Only the count returned by read is written, since the
                // last chunk is usually shorter than the buffer.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            return true;
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception ex) {
            Log.e("tag", ex.getMessage());
        }
        return false;
    }

    /*
    Compares the filepath with the known file formats and returns the type of that file
     */
    public String checkFileType(String filePath) {
        //Image formats
        String[] imageFormats = {"jpg", "jpeg", "png"};

        //Video formats
        String[] videoFormats = {"mp4", "mov", "wmv", "flv", "avi",
                "avchd", "webm", "mkv",};

        //Audio formats
        String[] audioFormats = {"mp3", "wav", "aac", "m4a", "flac" ,"wma"};

        //Word document format
        String[] documentFormat = {"doc", "docx"};

        //Excel file format
        String[] excelFormat = {"xls", "xlsx"};

        //PPT file format
        String[] pptFormat = {"ppt", "pptx"};

        String type;

        // Directories are checked before extensions, so a folder named "trip.mp4" is still
        // reported as "directory".
        File file = new File(filePath);
        if (file.isDirectory()) {
            type = "directory";
        } else {
            // Lowercased so extension matching ignores case. For example, "/sdcard/Clip.MP4"
            // becomes "/sdcard/clip.mp4" and yields "video".
            filePath = filePath.toLowerCase();
            int indexOfImage = -1;
            // Groups are tested in a fixed order (image, video, audio, document, spreadsheet,
            // presentation, pdf, text, zip), and the first match wins. Each extension is matched
            // with its leading dot, as in the pdf, txt and zip checks below.
            for (int i = 0; i < imageFormats.length; i++) {
                if (filePath.endsWith("." + imageFormats[i])) {
                    indexOfImage = i;
                    break;
                }
            }
            if (indexOfImage >= 0) {
                type = "image";
            } else {
                // search for Video format
                int indexOfVideo = -1;
                for (int i = 0; i < videoFormats.length; i++) {
                    if (filePath.endsWith("." + videoFormats[i])) {
                        indexOfVideo = i;
                        break;
                    }
                }
                if (indexOfVideo >= 0) {
                    type = "video";
                } else {
                    //search for Audio  format
                    int indexOfAudio = -1;
                    for (int i = 0; i < audioFormats.length; i++) {
                        if (filePath.endsWith("." + audioFormats[i])) {
                            indexOfAudio = i;
                            break;
                        }
                    }
                    if (indexOfAudio >= 0) {
                        type ="audio";
                    } else {
                        //search for document format
                        int indexOfDocument = -1;
                        for (int i = 0; i < documentFormat.length; i++) {
                            if (filePath.endsWith("." + documentFormat[i])) {
                                indexOfDocument = i;
                                break;
                            }
                        }
                        if (indexOfDocument >= 0) {
                            type ="document";
                        } else {
                            //search for spreadsheet format
                            int indexOfExcel = -1;
                            for (int i = 0; i < excelFormat.length; i++) {
                                if (filePath.endsWith("." + excelFormat[i])) {
                                    indexOfExcel = i;
                                    break;
                                }
                            }
                            if (indexOfExcel >= 0) {
                                type = "spreadsheet";
                            } else {
                                //search for presentation format
                                int indexOfPpt = -1;
                                for (int i = 0; i < pptFormat.length; i++) {
                                    if (filePath.endsWith("." + pptFormat[i])) {
                                        indexOfPpt = i;
                                        break;
                                    }
                                }
                                if (indexOfPpt >= 0) {
                                    type = "presentation";
                                } else {
                                    if (filePath.endsWith(".pdf")) {
                                        type = "pdf";
                                    } else {
                                        if (filePath.endsWith(".txt")) {
                                            type = "text";
                                        } else {
                                            if (filePath.endsWith(".zip")) {
                                                type = "zip";
                                            } else {
                                                // Returned for any file whose name matches none of
                                                // the known formats. produceFileIcon maps it through
                                                // its default branch.
                                                type = "unknown";
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
            }

        }
        return type;
    }

    /*
    Produce icon for the type of the file provided in parameter
     */
    public int produceFileIcon(String type) {
        int fileIcon;
        switch (type) {
            case "directory":
                fileIcon = R.drawable.folder_icon_48;
                break;
            case "image":
                fileIcon = R.drawable.image_icon_48;
                break;
            case "audio":
                fileIcon = R.drawable.audio_icon_48;
                break;
            case "video":
                fileIcon = R.drawable.video_icon_48;
                break;
            case "pdf":
                fileIcon = R.drawable.pdf_icon_64;
                break;
            case "spreadsheet":
                fileIcon = R.drawable.xls_icon_32;
                break;
            case "text":
                fileIcon = R.drawable.txt_icon_32;
                break;
            case "document":
                fileIcon = R.drawable.document_icon_32;
                break;
            case "zip":
                fileIcon = R.drawable.zip_icon_32;
                break;
            case "presentation":
                fileIcon = R.drawable.ppt_icon_32;
                break;
            default:
                fileIcon = R.drawable.unknown_icon_64;
        }
        return fileIcon;
    }
}
