/*
 * Captures microphone audio on a dedicated thread and hands it to a Listener as freshly copied
 * byte chunks. start builds the AudioRecord and the reader thread, and record then loops until
 * running turns false or a read fails, stops the device and calls onStop. stop only clears running
 * and joins that thread, so the AudioRecord still has to be freed with release once onStop has
 * come. The volatile fields are the only state shared between the caller's thread and the reader.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone recorder: 16 kHz, mono, 16-bit little-endian PCM, read in 1920-byte (60 ms) chunks on
 * its own thread. The listener is called on that thread: onStart once capture runs, getData for
 * each chunk, onStop once after the last chunk (the source ended or stop() was called).
 */
public class Recorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    // 每次读取60ms
    private static final int CHUNK = 1920;
    // stop() waits at most this long for onStop when called from another thread
    private static final long JOIN_MS = 2000;

    /**
     * Set by start and taken and cleared by release, which may run on another thread.
     */
    private volatile AudioRecord audioRecord;
    private volatile Thread thread;
    /**
     * Cleared by stop, release or the reader itself; the loop checks it both before and after each
     * blocking read.
     */
    private volatile boolean running;

    public Recorder(Context context) {
    }

    public interface Listener {
        void onStart();

        void getData(byte[] buffer, int len);

        void onStop();
    }

    public void start(Listener listener) {
        // A second start while capture runs is ignored; since record clears running when it ends,
        // start works again after the source stops by itself.
        if (running) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        // The device buffer always holds at least four chunks, 7680 bytes or 240 ms, even when the
        // reported minimum is smaller.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, Math.max(minSize, 4 * CHUNK));
        audioRecord = record;
        // Must be true before the thread starts, or the loop would exit before its first read.
        running = true;
        thread = new Thread(() -> record(record, listener), "soe-recorder");
        thread.start();
    }

    private void record(AudioRecord record, Listener listener) {
        boolean started = false;
        // A failed construction or refused start leaves started false: no onStart and no reads,
        // yet onStop below still runs, so each start yields one onStop.
        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
                record.startRecording();
                started = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (started) {
            listener.onStart();
            byte[] buffer = new byte[CHUNK];
            while (running) {
                int n = record.read(buffer, 0, CHUNK);
                // 数据源结束或出错；stop()之后读到的数据不再回调
                if (n < 0 || !running) {
                    break;
                }
                // 暂无数据，稍后再读
                if (n == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                // 16bit样本，只交付偶数长度
                int len = n & ~1;
                if (len > 0) {
                    // Copied because buffer is overwritten by the next read.
                    listener.getData(Arrays.copyOf(buffer, len), len);
                }
            }
            try {
                record.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        running = false;
        listener.onStop();
    }

    /**
     * Ends capture; the reading thread then calls onStop. From another thread this waits (up to
     * JOIN_MS) until onStop has run; from inside a listener callback it returns at once.
     */
    public void stop() {
        running = false;
        Thread t = thread;
        // From the reader thread itself, as inside a callback, join would just wait out the whole
        // timeout on itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(JOIN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // 释放录音资源（在onStop回调中调用）
    public void release() {
        running = false;
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            record.release();
        }
    }
}
