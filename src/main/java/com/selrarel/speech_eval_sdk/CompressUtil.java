/*
 * Both entry points wrap their source in a TarArchiveInputStream and hand it to untar. untar walks
 * the entries once, resolves each against one normalized root, and writes directories and plain
 * files. The try-with-resources closes the tar stream, and with it every stream it wraps.
 */
package com.selrarel.speech_eval_sdk;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks the model archives (entries "model/soe/<lang>/...") into the model path. Directories
 * and regular files are extracted, existing files are overwritten, other entry types are skipped.
 */
class CompressUtil {

    // 解压assets中的 <lang>.tar
    static void decompressTar(InputStream in, String destDir) throws IOException {
        // Closing the tar stream also closes in, so the caller's stream is spent afterward.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            untar(tar, destDir);
        }
    }

    // 解压磁盘上的 <lang>.tar.gz
    static void extractTarGz(String tarGzPath, String destDir) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarGzPath))))) {
            untar(tar, destDir);
        }
    }

    private static void untar(TarArchiveInputStream tar, String destDir) throws IOException {
        // Resolved once to an absolute, normalized root that every entry is placed under.
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        TarArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            // resolveIn throws IOException for an entry that would land outside destDir
            Path out = entry.resolveIn(dest);
            if (entry.isDirectory()) {
                Files.createDirectories(out);
            } else if (entry.getLinkFlag() == TarConstants.LF_NORMAL || entry.getLinkFlag() == TarConstants.LF_OLDNORM) {
                // Parents are created here because a file entry may come before its directory
                // entry, or without one.
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, since the tar stream reports end of input
                // at the entry's end. REPLACE_EXISTING keeps a repeat extraction from failing with
                // FileAlreadyExistsException.
                Files.copy(tar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
