/*
 * Small synchronous file helpers that never pass IOException on to callers: failures are printed
 * and become no write, an empty read or no delete. Writes and reads pair up on the same dir and
 * name, with content stored as UTF-8 and read back trimmed.
 */
package com.selrarel.speech_eval_sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File store for the offline auth code when an auth path is set: one file per appId under dir.
 */
class FileUtil {

    /**
     * Creates dir if needed and writes content to dir/name as UTF-8, replacing what was there.
     */
    static void createFileAndWrite(String dir, String name, String content) {
        File d = new File(dir);
        // The mkdirs result is ignored; if the directory still does not exist, opening the stream
        // fails and the error is caught below.
        d.mkdirs();
        OutputStream os = null;
        try {
            // Truncates an existing file, so its old content is lost even if the write that
            // follows fails.
            os = new FileOutputStream(new File(d, name));
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths; closeFile accepts the null left behind when opening failed.
            IOUtils.closeFile(os);
        }
    }

    /**
     * Content of dir/name without surrounding whitespace, or "" when the file is missing or
     * unreadable.
     */
    static String readFileContent(String dir, String name) {
        File f = new File(dir, name);
        // A directory of that name also reads as "".
        if (!f.isFile()) return "";
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            IOUtils.closeFile(is);
        }
    }

    static void deleteFile(String dir, String name) {
        File f = new File(dir, name);
        if (f.exists()) {
            // The delete result is ignored, so a failed delete goes unreported.
            f.delete();
        }
    }
}
