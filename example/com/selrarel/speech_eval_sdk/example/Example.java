/*
 * Runs one test method through the SDK in a fixed order: server address, instance, listener,
 * language init, init, then language and parameters, then two evaluations. Listener callbacks and
 * the test thread share only the two volatile flags. engineInitState sets initDone, and onResult
 * or onError sets done. Between steps, waitFor idles the Robolectric main looper so that callbacks
 * posted to the main thread are delivered, and returns when its flag is set or its time runs out.
 * The shadow microphone source feeds the WAV's PCM at real-time pace, then silence.
 */
package com.selrarel.speech_eval_sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.SpeechEval;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The SDK used as an app uses it, with Robolectric as the device: scores a WAV file (16 kHz mono
 * 16-bit) twice, once as a file and once through the SDK's recorder, whose (shadow) microphone
 * plays the same file. Run by `mvn -B test -Pexample -Dexample.wav=... -Dexample.text=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Set by engineInitState whatever its code, so init counts as finished on failure too;
     * volatile because it is written in callbacks and read in the polling loop.
     */
    private volatile boolean initDone;
    /**
     * Set by onResult or onError and cleared before each evaluation, so the previous step's
     * callback cannot end the next wait.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        String wav = System.getProperty("example.wav");
        String text = System.getProperty("example.text");
        // Only the exact value "zh" selects Chinese; a missing property gives English.
        boolean zh = "zh".equals(System.getProperty("example.lang"));

        // The host's part: the app, the device's id, the permissions of the app's manifest, a
        // microphone playing the WAV.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO);
        byte[] file = Files.readAllBytes(Paths.get(wav));
        // Everything after the first 44 bytes is taken as PCM, so a canonical WAV header is
        // assumed.
        byte[] pcm = Arrays.copyOfRange(file, 44, file.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int pos;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Real time, like a microphone; silence after the file.
                sleep(len / 32);
                // At 16 kHz mono 16-bit, 32 bytes are one millisecond, so a 3200-byte read sleeps
                // 100 ms. Once pos reaches the end, n is 0 and the whole request is zero-filled;
                // the max keeps the copy length from going negative.
                int n = Math.max(0, Math.min(len, pcm.length - pos));
                System.arraycopy(pcm, pos, buf, off, n);
                Arrays.fill(buf, off + n, off + len, (byte) 0);
                pos += n;
                // Always reports a full read, so the recorder never sees the end of the stream and
                // keeps receiving silence until stop().
                return len;
            }
        });

        // The app's part.
        new SpeechEval.Params().setServerAPI(System.getProperty("example.server"));
        // Created only after the server address has been set on Params.
        SpeechEval eval = SpeechEval.createInstance(app);
        eval.setListener(new SpeechEval.Listener() {
            public void onWsStart(String taskId) { print("onWsStart", taskId); }
            public void onResult(String result, boolean online) { print("onResult", result, online); done = true; }
            public void onStartRecording() { print("onStartRecording"); }
            public void onStopSending() { print("onStopSending"); }
            public void onGetAudio(byte[] bys) { print("onGetAudio", bys.length + " bytes"); }
            public void onGetVolume(double db) { print("onGetVolume", db); }
            public void onWarning(String taskId, String code, String msg) { print("onWarning", taskId, code, msg); }
            public void onError(String taskId, String code, String msg) { print("onError", taskId, code, msg); done = true; }
            public void onRealtimeResult(String result) { print("onRealtimeResult", result); }
            public void onSaveAudioFile(String wavPath) { print("onSaveAudioFile", wavPath); }
            public void engineInitState(String code, String msg) { print("engineInitState", code, msg); initDone = true; }
        });
        if (zh) {
            eval.setInitLanguageZn(SpeechEval.InitSettingOnline.OralOnLine);
        } else {
            eval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralOnLine);
        }
        eval.init(System.getProperty("example.appId"), System.getProperty("example.appSecret"), "example-user");
        // Waits up to 30 s; running out of time is not an error here, and the run simply
        // continues.
        waitFor(30000, () -> initDone);

        eval.setLangType(zh ? SpeechEval.LangType.zhHans : SpeechEval.LangType.enUS);
        eval.setParamsJson(new JSONObject()
                .put("mode", System.getProperty("example.mode"))
                .put("refText", text));

        System.out.println("== the WAV file: start(path)");
        // Reset before each evaluation, since the init step or the previous evaluation may have
        // left it set.
        done = false;
        eval.start(wav);
        waitFor(60000, () -> done);

        System.out.println("== the microphone: start(recorder), stop()");
        done = false;
        Recorder recorder = eval.createRecorder();
        eval.start(recorder);
        // pcm.length / 32 is the clip's duration in ms, so a 3 s clip (96000 bytes) waits 3500 ms,
        // unless a result or error ends the wait first.
        waitFor(pcm.length / 32 + 500, () -> done);
        // Ends recording once the file has played; the next wait gives the result up to 60 s.
        eval.stop();
        waitFor(60000, () -> done);
    }

    /**
     * Joins parts with " | " and puts no separator before the first: ("onWarning", "t1", "c", "m")
     * prints "onWarning | t1 | c | m"; a null part prints as "null".
     */
    private static void print(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            s.append(s.length() == 0 ? "" : " | ").append(p);
        }
        System.out.println(s);
    }

    /** Runs the main looper, as the app's main thread would, until a callback ends the step. */
    private static void waitFor(long ms, BooleanSupplier until) {
        long end = System.currentTimeMillis() + ms;
        // The flag is checked before each pass, so a flag already set returns at once; each pass
        // runs every due main-looper task, then sleeps 10 ms.
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
