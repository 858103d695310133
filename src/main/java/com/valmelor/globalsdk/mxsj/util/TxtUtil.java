/*
 * Reads a text file into a list of lines and appends text to a file, both in UTF-8. I/O errors are
 * printed and never thrown to the caller.
 */
package com.valmelor.globalsdk.mxsj.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and appends the text files the preloader keeps (md5.txt).
 */
public class TxtUtil {
    // The resource urls recorded in md5.txt.
    public static List<String> txtUrlList;

    /**
     * The file's lines (UTF-8); an empty list when it cannot be read.
     */
    public static List<String> getFileContent(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            // readLine strips line endings, so a file holding a, newline, b, newline yields the
            // two lines a and b.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A missing or unreadable file ends the loop here, and the method returns what was
            // read so far, which is empty if the open failed.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }

    /**
     * Appends content to dir + fileName, creating the folder if needed.
     */
    public static void writeTxtToFile(String content, String dir, String fileName) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // Also makes any missing parent folders. Its result is not checked, so a failed create
            // surfaces as an IOException when the file is opened.
            dirFile.mkdirs();
        }
        Writer writer = null;
        try {
            // The true flag appends. Content is written exactly as given, so callers must add
            // their own line breaks; otherwise writing a and then b leaves ab on one line.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dirFile, fileName), true), StandardCharsets.UTF_8);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // Closing also flushes the writer's buffered text to the file.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
