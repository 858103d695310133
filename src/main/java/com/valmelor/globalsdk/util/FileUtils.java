package com.valmelor.globalsdk.util;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Keep
public final class FileUtils {

    /**
     * Copies src over dest.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            // writeFileFromIS closes the stream opened here; a missing src throws
            // FileNotFoundException, caught below.
            return FileIOUtils.writeFileFromIS(dest, new FileInputStream(src));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames the file to newName within its own directory, replacing a file of that name.
     */
    public static boolean rename(File file, String newName) {
        File newFile = new File(file.getParentFile(), newName);
        // The target is deleted first, since renameTo may not replace an existing file. The equals
        // check keeps a rename to the same name from deleting the file itself.
        if (newFile.exists() && !newFile.equals(file)) {
            newFile.delete();
        }
        // The delete result is not checked; renameTo reports whether the rename succeeded.
        return file.renameTo(newFile);
    }
}
