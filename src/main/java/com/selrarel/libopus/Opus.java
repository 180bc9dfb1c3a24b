/*
 * Wraps a native Opus encoder behind one static lock: init loads it once, encode converts byte
 * input to 16-bit samples for the native side after padding it, and release frees it; encode
 * returns an empty array before init, after release, or on null or empty data.
 */
package com.selrarel.libopus;

public class Opus {
  private static final Object lock = new Object();
  private static boolean initialized = false;

  public static void init() {
    synchronized (lock) {
      if (!initialized) {
        //初始化OPUS编码库
        nativeInit();
        initialized = true;
      }
    }
  }

  public static byte[] encode(byte[] data) {
    synchronized (lock) {
      if (!initialized || data == null || data.length == 0) {
        return new byte[0];
      }
      byte[] newData = Utils.padding(data, 1920);
      short[] shortData = Utils.byteArray2ShortArray(newData);
      return nativeEncode(shortData);
    }
  }

  public static void release() {
    synchronized (lock) {
      if (initialized) {
        nativeRelease();
        initialized = false;
      }
    }
  }

  private native static void nativeInit();

  private native static byte[] nativeEncode(short[] data);

  private native static void nativeRelease();
}
