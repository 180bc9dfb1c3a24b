/*
 * Records every SpeechEval.Listener callback as a pipe-joined string in arrival order, so tests
 * can look callbacks up by prefix whatever thread they came from. await and idleFor call idle() on
 * Robolectric's main looper every 10 ms, which lets callbacks posted to the main thread run while
 * a test waits. host prepares the application and a StubServer before any SpeechEval is made, and
 * pcm and wav build the audio the tests feed.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * Test helper: a SpeechEval.Listener that keeps every callback as "name|arg|arg", and waits for
 * them while running the main looper, as the app's main thread would. Also makes 16 kHz mono PCM.
 */
class Events implements SpeechEval.Listener {

    /**
     * Written under the instance lock by add; read it through find or snapshot while callbacks may
     * still arrive.
     */
    final List<String> all = new ArrayList<>();

    /**
     * Synchronized so callbacks from different threads cannot corrupt the list.
     */
    private synchronized void add(String... parts) {
        all.add(String.join("|", parts));
    }

    /** Runs the main looper until an event starting with prefix arrives; returns it. */
    String await(String prefix) {
        return await(prefix, 20000);
    }

    String await(String prefix, long timeoutMs) {
        // Wall-clock deadline: time spent inside idle() also counts against the 20 s default.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // find returns the earliest match, so a repeated callback shows up once here; counting
            // needs snapshot.
            String e = find(prefix);
            if (e != null) {
                return e;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no " + prefix + " in " + snapshot());
        return null;
    }

    synchronized String find(String prefix) {
        for (String e : all) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        return null;
    }

    synchronized List<String> snapshot() {
        return new ArrayList<>(all);
    }

    /**
     * The host's part: the network permissions the app's manifest asks for, the device id a device
     * always has (the SDK sends it as a header), 2 GB free on the data partition, and a stand-in
     * server the SDK is pointed at.
     */
    static StubServer host(Application app, Map<String, String> appSecrets) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // 500000 blocks of ShadowStatFs's 4096-byte block: about 2 GB, all of it free and
        // available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 500000, 500000, 500000);
        StubServer server = new StubServer(appSecrets);
        server.start(0);
        new SpeechEval.Params().setServerAPI(server.url());
        return server;
    }

    /** Runs the main looper for ms milliseconds. */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** 16-bit little-endian mono PCM at 16 kHz: a 440 Hz tone of the given amplitude (0 is silence). */
    static byte[] pcm(int ms, int amplitude) {
        // 32 bytes per ms, 16 samples of 2 bytes: 1000 ms gives 32000 bytes.
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Keep amplitude within 32767: the double goes to int and then to short, so larger
            // peaks wrap around.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Writes pcm as a 16 kHz mono 16-bit WAV file through the SDK's own WavUtils. */
    static File wav(File file, byte[] pcm) throws Exception {
        // Goes through fopen and fclose so the file has exactly the header the SDK itself writes.
        RandomAccessFile raf = WavUtils.fopen(file.getPath());
        raf.write(pcm);
        WavUtils.fclose(raf);
        return file;
    }

    @Override
    public void onWsStart(String taskId) {
        add("onWsStart", taskId);
    }

    @Override
    public void onResult(String result, boolean online) {
        // online goes last so a test can split it off after the JSON, which may itself contain a
        // pipe.
        add("onResult", result, String.valueOf(online));
    }

    @Override
    public void onStartRecording() {
        add("onStartRecording");
    }

    @Override
    public void onStopSending() {
        add("onStopSending");
    }

    @Override
    public void onGetAudio(byte[] bys) {
        // Only the length is kept, not the audio bytes.
        add("onGetAudio", String.valueOf(bys.length));
    }

    @Override
    public void onGetVolume(double db) {
        add("onGetVolume", String.valueOf(db));
    }

    @Override
    public void onWarning(String taskId, String code, String msg) {
        // taskId goes last, unlike the callback's order, so tests can match "onWarning|<code>"
        // without knowing the task id.
        add("onWarning", code, msg, taskId);
    }

    @Override
    public void onError(String taskId, String code, String msg) {
        add("onError", code, msg, taskId);
    }

    @Override
    public void onRealtimeResult(String result) {
        add("onRealtimeResult", result);
    }

    @Override
    public void onSaveAudioFile(String wavPath) {
        add("onSaveAudioFile", wavPath);
    }

    @Override
    public void engineInitState(String code, String msg) {
        add("engineInitState", code, msg);
    }
}
