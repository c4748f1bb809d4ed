// Stand-in for the maker's FileHelper: the same deletion as FileUtils.
package com.solnorix.utils.io.thirdparty;

import java.io.File;

public final class FileHelper {

    private FileHelper() {
    }

    public static boolean deleteFile(File file) {
        return FileUtils.deleteFile(file);
    }
}
