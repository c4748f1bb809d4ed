// Stand-in for the maker's FileUtils: deletes a file or a directory tree.
package com.solnorix.utils.io.thirdparty;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
