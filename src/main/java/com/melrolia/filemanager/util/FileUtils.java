package com.melrolia.filemanager.util;

import java.io.File;

/**
 * Static helpers for file names and recursive folder removal.
 */
public class FileUtils {

    /** Extension without the dot, "" when the name has none. */
    public static String getExtFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot > filename.lastIndexOf(File.separatorChar) ? filename.substring(dot + 1) : "";
    }

    public static String getExtExceptDot(String path) {
        return getExtFromFilename(path);
    }

    public static String getNameFromFilepath(String path) {
        return Utils.getNameFromPath(path);
    }

    /** Deletes everything inside dir and keeps dir itself. */
    public static void ClearDirs_Recursive(String dir) {
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteDirs_Recursive(child.getPath());
            }
        }
    }

    /** Deletes dir (or a single file) and everything in it. */
    public static void DeleteDirs_Recursive(String dir) {
        ClearDirs_Recursive(dir);
        new File(dir).delete();
    }
}
