/*
 * Reader helpers that tolerate failure: an open that fails gives null or an empty reader instead
 * of an exception, and closeFile prints close errors and goes on.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

class IOUtils {

    /**
     * First line of the file, or null when it is missing, unreadable or empty.
     */
    static String readLine(String path) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            // An empty file also gives null, since readLine returns null at end of input; the line
            // comes back without its terminator.
            return br.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            // Runs after the return value is taken; br is null when the FileReader could not open
            // the file.
            closeFile(br);
        }
    }

    /**
     * Reader over the file. A file that cannot be opened reads as empty.
     */
    static BufferedReader readFile(String path) {
        try {
            // The caller owns the returned reader and must close it.
            return new BufferedReader(new FileReader(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new BufferedReader(new StringReader(""));
        }
    }

    static void closeFile(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
