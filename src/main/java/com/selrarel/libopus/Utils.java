/*
 * Byte helpers for 16-bit PCM: padding a buffer to whole frames and turning little-endian bytes
 * into samples.
 */
package com.selrarel.libopus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class Utils {

  /**
   * Zero-pads data up to a multiple of frameSize bytes; data already a multiple is returned as it
   * is.
   */
  static byte[] padding(byte[] data, int frameSize) {
    int rest = data.length % frameSize;
    if (rest == 0) {
      return data;
    }
    // For example, 5 bytes with frameSize 4 give rest 1, so the copy grows to 8 bytes and its last
    // three are zero.
    return Arrays.copyOf(data, data.length + frameSize - rest);
  }

  /**
   * 16-bit little-endian PCM bytes to samples; a trailing odd byte is dropped.
   */
  static short[] byteArray2ShortArray(byte[] data) {
    short[] samples = new short[data.length / 2];
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    return samples;
  }
}
