/*
 * Writes and strips the 44-byte RIFF header of 16 kHz mono 16-bit PCM WAV files. A writer calls
 * fopen, appends raw PCM through the returned file, then must call fclose, which patches both size
 * fields from the final file length and closes it; a file never passed to fclose keeps sizes of
 * zero. removeWavHeader goes the other way, dropping a header from bytes already in memory.
 */
package com.selrarel.speech_eval_sdk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 44-byte canonical WAV header for 16 kHz, mono, 16-bit PCM. fopen writes it with zero sizes,
 * the caller appends PCM, and fclose fills in the sizes.
 */
class WavUtils {
    private static final int HEADER_LEN = 44;
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;

    // 新建（或清空）wav文件，写入头部后返回，文件指针位于44
    static RandomAccessFile fopen(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Truncating matters when the path exists: old bytes past the new data would otherwise be
        // counted into the sizes fclose writes.
        file.setLength(0);
        file.write(header(0));
        return file;
    }

    // 写入RIFF和data长度后关闭
    static void fclose(RandomAccessFile file) throws IOException {
        try {
            // Example: 1 s of audio is 32000 bytes, so the file is 32044 long, giving a RIFF size
            // of 32036 and a data size of 32000.
            long dataLen = file.length() - HEADER_LEN;
            file.seek(4);
            file.write(le32(36 + dataLen));
            file.seek(40);
            file.write(le32(dataLen));
        } finally {
            file.close();
        }
    }

    /**
     * Returns what follows a leading 44-byte RIFF/WAVE header, or the data unchanged when it does
     * not start with one. Never null; a header alone gives an empty array.
     */
    static byte[] removeWavHeader(byte[] data) {
        // Only the RIFF and WAVE tags are checked, so any such header is taken to be exactly 44
        // bytes long.
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E') {
            if (data.length <= HEADER_LEN) {
                return new byte[0];
            }
            return Arrays.copyOfRange(data, HEADER_LEN, data.length);
        }
        return data;
    }

    private static byte[] header(long dataLen) {
        // 16000 × 1 × 16 / 8 = 32000 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        byte[] h = new byte[HEADER_LEN];
        put(h, 0, "RIFF");
        System.arraycopy(le32(36 + dataLen), 0, h, 4, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        System.arraycopy(le32(16), 0, h, 16, 4);
        // These 16-bit fields are little-endian, so only their low byte is set; the high bytes
        // stay zero from the new array.
        h[20] = 1; // PCM
        h[22] = CHANNELS;
        System.arraycopy(le32(SAMPLE_RATE), 0, h, 24, 4);
        System.arraycopy(le32(byteRate), 0, h, 28, 4);
        h[32] = CHANNELS * BITS / 8; // block align
        h[34] = BITS;
        put(h, 36, "data");
        System.arraycopy(le32(dataLen), 0, h, 40, 4);
        return h;
    }

    private static void put(byte[] h, int off, String s) {
        for (int i = 0; i < 4; i++) {
            h[off + i] = (byte) s.charAt(i);
        }
    }

    // 小端32位
    private static byte[] le32(long v) {
        // Keeps the low 32 bits, least significant byte first: 32000 becomes 00 7D 00 00.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
