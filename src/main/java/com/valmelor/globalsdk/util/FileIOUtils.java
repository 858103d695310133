/*
 * Moves bytes between files and memory in 8 KiB chunks: one method writes an input stream into a
 * file, the other reads a whole file as UTF-8 text. Failures print the stack trace and are
 * reported as false or null. Both close their streams in finally through CloseUtils, so the
 * caller's input stream is closed too.
 */
package com.valmelor.globalsdk.util;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Keep
public final class FileIOUtils {

    /**
     * Writes the stream to the file (overwriting it, making its parent dirs) and closes the stream.
     */
    public static boolean writeFileFromIS(File file, InputStream is) {
        OutputStream os = null;
        try {
            File parent = file.getParentFile();
            // A missing parent directory that cannot be created ends the write with false; finally
            // still closes the passed stream.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            os = new FileOutputStream(file, false);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeIO(is, os);
        }
    }

    /**
     * The file's content as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile2String(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Decoding once at the end keeps a multi-byte character split across two chunks
            // intact.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            CloseUtils.closeIO(is);
        }
    }
}
