/*
 * Drives recording through SpeechEval with Robolectric's shadow AudioRecord fed by Mic, and checks
 * the saved WAV files, playback through ShadowMediaPlayer and clearAudioFiles. Mic installs itself
 * as the source for every AudioRecord when it is built, so each test builds one before
 * start(createRecorder()). online prepares an instance against the StubServer from setUp. Waits
 * that depend on the SDK's main-looper timers use awaitAdvancing to move the looper clock; the
 * others poll the Events record.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** Recording from the (shadow) microphone, the saved WAV files, playback and clearing. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalRecordingTest {

    private static final String APP_ID = "rec-app";
    private static final String SECRET = "rec-secret";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Events.host(app, Collections.singletonMap(APP_ID, SECRET));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The microphone: serves pcm in the sizes asked for, at 4x real time, then -1; if gate is given, 0 until it has started. */
    private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        final Events gate;
        /**
         * Every size asked for is added from the recorder's thread, hence the synchronized list;
         * tests check that all of them were 1920.
         */
        final List<Integer> reads = Collections.synchronizedList(new ArrayList<>());
        /**
         * Next byte of pcm to serve; once it reaches the end, every read returns -1.
         */
        int pos;

        Mic(byte[] pcm, Events gate) {
            this.pcm = pcm;
            this.gate = gate;
            // From now on every AudioRecord reads from this Mic, replacing any Mic built earlier.
            ShadowAudioRecord.setSourceProvider(record -> this);
        }

        @Override
        public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            reads.add(size);
            // With a gate, reads return 0 until onWsStart is recorded, so no audio is served
            // before the WebSocket opens. The 10 ms sleep keeps the recorder from spinning.
            if (gate != null && gate.find("onWsStart") == null) {
                sleep(10);
                return 0; // nothing yet
            }
            if (pos >= pcm.length) {
                return -1;
            }
            int n = Math.min(size, pcm.length - pos);
            System.arraycopy(pcm, pos, buf, off, n);
            pos += n;
            // n bytes last n / 32 ms, and dividing by 4 plays them at 4x speed, so a 1920-byte
            // read sleeps 15 ms.
            sleep(n / 32 / 4);
            return n;
        }
    }

    /**
     * Interrupts are swallowed: a cut-short sleep only serves the next bytes sooner.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** An app's online setup: listener, init (token from the stand-in), parameters. */
    private SpeechEval online(Events ev) throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        eval.setListener(ev);
        eval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralOnLine);
        eval.init(APP_ID, SECRET, "user-1");
        assertTrue(ev.await("engineInitState").startsWith("engineInitState|00000"));
        // refText 'good morning' is also what the rename test expects in the file name.
        eval.setParamsJson(new JSONObject().put("mode", "sentence").put("refText", "good morning"));
        eval.setStartCalled(false); // static, shared with earlier tests in this JVM
        return eval;
    }

    /** Waits for prefix, letting the main looper's clock run on (the SDK's timers) while nothing comes. */
    private static String awaitAdvancing(Events ev, String prefix) {
        // Up to 100 rounds, each waiting 100 ms of real time and moving the main looper 1 s on, so
        // timers up to 100 s can fire. The final await allows one more second.
        for (int i = 0; i < 100 && ev.find(prefix) == null; i++) {
            Events.idleFor(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return ev.await(prefix, 1000);
    }

    private static int count(Events ev, String prefix) {
        int n = 0;
        for (String e : ev.snapshot()) {
            n += e.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private static void awaitCount(Events ev, String prefix, int n) {
        // Polls up to 500 times at 20 ms, about 10 s, then fails and lists the events seen.
        for (int i = 0; i < 500 && count(ev, prefix) < n; i++) {
            Events.idleFor(20);
        }
        assertTrue("no " + n + " " + prefix + " in " + ev.snapshot(), count(ev, prefix) >= n);
    }

    /**
     * Every onGetAudio must carry exactly 1920 bytes, so the total is 1920 times their number.
     */
    private static int recordedBytes(Events ev) {
        int n = 0;
        for (String e : ev.snapshot()) {
            if (e.startsWith("onGetAudio|")) {
                assertEquals("onGetAudio|1920", e);
                n += 1920;
            }
        }
        return n;
    }

    /**
     * Reads an unsigned little-endian 32-bit value: bytes 24 00 00 00 give 36. The 0xFFL masks
     * stop bytes of 0x80 and up from sign-extending.
     */
    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    private static String firstArg(String event) {
        return event.split("\\|")[1];
    }

    @Test
    public void recordOnlineSavesTheRecordedPcmAsWavAndDeliversTheResult() throws Exception {
        Events ev = new Events();
        SpeechEval eval = online(ev);
        // This first createRecorder, before RECORD_AUDIO is granted, only reports 10201 and is not
        // used.
        eval.createRecorder();
        assertTrue(ev.await("onError").startsWith("onError|10201")); // no RECORD_AUDIO yet
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        byte[] pcm = Events.pcm(8000, 8000);
        Mic mic = new Mic(pcm, null);
        List<String> starts = new ArrayList<>();
        eval.start(eval.createRecorder(), err -> starts.add(err.getCode()));
        String taskId = firstArg(ev.await("onWsStart"));
        // At least five 1920-byte reads, 300 ms of audio, are delivered before stop.
        awaitCount(ev, "onGetAudio", 5);
        eval.stop();
        String result = ev.await("onResult");
        assertTrue(result.endsWith("|true"));
        assertEquals(Collections.singletonList("00000"), starts);

        List<String> all = ev.snapshot();
        assertTrue(all.indexOf("onStartRecording") < all.indexOf("onGetAudio|1920"));
        assertNotNull(ev.find("onGetVolume|"));
        File wav = new File(firstArg(ev.await("onSaveAudioFile")));
        // The WAV is named by the task id under output in the external files dir, and
        // onSaveAudioFile precedes onResult.
        assertEquals(new File(app.getExternalFilesDir(null), "output/" + taskId + ".wav"), wav);
        assertEquals(wav.getPath(), eval.getWavPath());
        assertTrue(all.indexOf(ev.find("onSaveAudioFile")) < all.indexOf(result));
        // every read asked for 1920 bytes; the file holds exactly what was delivered
        assertEquals(Collections.singleton(1920), new HashSet<>(mic.reads));
        int n = recordedBytes(ev);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // A 44-byte header: the RIFF size at offset 4 is 36 + n and the data size at offset 40 is
        // n. With five reads n is 9600, giving a 9644-byte file and 9636 in the RIFF field; each
        // 1920-byte read went out as one frame.
        assertEquals(44 + n, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(36 + n, le32(bytes, 4));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(n, le32(bytes, 40));
        assertArrayEquals(Arrays.copyOf(pcm, n), Arrays.copyOfRange(bytes, 44, bytes.length));
        assertEquals(n / 1920, server.wsFrameCount());
    }

    @Test
    public void saveToAudioSavePathThenRenameByScore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Events ev = new Events();
        SpeechEval eval = online(ev);
        File dir = new File(app.getCacheDir(), "takes");
        assertTrue(dir.mkdirs());
        // The .mp3 path is saved as take.wav beside it, and setRenameWavFile renames that file
        // once the result is known.
        eval.setAudioSavePath(new File(dir, "take.mp3").getPath());
        eval.setRenameWavFile(true);
        new Mic(Events.pcm(8000, 8000), null);
        eval.start(eval.createRecorder());
        ev.await("onWsStart");
        Events.idleFor(200);
        eval.stop();
        JSONObject result = new JSONObject(firstArg(ev.await("onResult")));
        assertEquals(new File(dir, "take.wav").getPath(), firstArg(ev.await("onSaveAudioFile")));

        // The new name is '1-', the refText, the overall score, eight then six digits and
        // '-online.wav'. The rename follows onSaveAudioFile, so the loop polls until the single
        // file matches.
        String name = "1-good morning-" + result.getDouble("overall") + "-\\d{8}-\\d{6}-online\\.wav";
        for (int i = 0; i < 100 && !dir.list()[0].matches(name); i++) {
            Events.idleFor(20);
        }
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0], dir.list()[0].matches(name));
    }

    @Test
    public void refusedWebSocketSendsTheSavedWavOverHttp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Events ev = new Events();
        SpeechEval eval = online(ev);
        // With the WebSocket refused, no frames go out; the saved WAV is uploaded over HTTP with
        // format 'wav' and still ends in a result with no error.
        server.refuseWebSocket = true;
        new Mic(Events.pcm(8000, 8000), null);
        eval.start(eval.createRecorder());
        awaitCount(ev, "onGetAudio", 5);
        eval.stop();
        String result = awaitAdvancing(ev, "onResult");
        assertTrue(result.endsWith("|true"));
        assertNull(ev.find("onError"));
        assertEquals(0, server.wsFrameCount());
        assertEquals("wav", server.lastHttpFields().get("format"));
        File wav = new File(firstArg(ev.await("onSaveAudioFile")));
        assertEquals(44 + recordedBytes(ev), wav.length());

        // A reply that is not JSON (here a bare 404) is a failed upload.
        ev = new Events();
        eval.setListener(ev);
        // A path with no JSON reply fails the upload, and this is reported as errResponseTimeout8.
        new SpeechEval.Params().setServerAPI(server.url() + "/none");
        new Mic(Events.pcm(8000, 8000), null);
        eval.start(eval.createRecorder());
        awaitCount(ev, "onGetAudio", 5);
        eval.stop();
        awaitAdvancing(ev, "onError|" + ErrorCodes.errResponseTimeout8.getCode());
    }

    @Test
    public void recorderEndingByItselfDeliversOneResult() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Events ev = new Events();
        SpeechEval eval = online(ev);
        byte[] pcm = Events.pcm(600, 8000);
        // The gated Mic gives 0 until onWsStart, then 600 ms of audio, then -1, which ends the
        // recording without a stop call.
        new Mic(pcm, ev);
        eval.start(eval.createRecorder());
        ev.await("onResult");
        eval.stop(); // the app still calls stop: nothing more happens
        Events.idleFor(500);
        assertEquals(1, count(ev, "onResult"));
        assertNull(ev.find("onError"));
        // the whole recording, past the reads that found nothing yet
        assertEquals(44 + pcm.length, new File(firstArg(ev.await("onSaveAudioFile"))).length());
        // The file is saved only once, although stop is still called after the end.
        assertEquals(1, count(ev, "onSaveAudioFile"));
    }

    @Test
    public void stopFromInsideACallbackDoesNotHang() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechEval[] holder = new SpeechEval[1];
        long[] stopMs = new long[1];
        // stop is called inside onGetAudio, on the recorder's thread, on every read after
        // onWsStart; stopMs keeps the longest call.
        Events ev = new Events() {
            @Override
            public void onGetAudio(byte[] bys) {
                super.onGetAudio(bys);
                if (find("onWsStart") != null) {
                    long t = System.currentTimeMillis();
                    holder[0].stop(); // on the recorder's thread
                    stopMs[0] = Math.max(stopMs[0], System.currentTimeMillis() - t);
                }
            }
        };
        holder[0] = online(ev);
        new Mic(Events.pcm(8000, 8000), null);
        holder[0].start(holder[0].createRecorder());
        ev.await("onResult", 5000);
        Events.idleFor(300);
        assertEquals(1, count(ev, "onResult"));
        // Recording ended before the whole 8 s, 8000 * 32 bytes, had been read.
        assertTrue(stopMs[0] < 500);
        assertTrue(recordedBytes(ev) < 8000 * 32);
    }

    @Test
    public void fedBufferStartingWithRiffHasItsHeaderStripped() throws Exception {
        Events ev = new Events();
        SpeechEval eval = online(ev);
        eval.start();
        ev.await("onWsStart");
        // 1920 / 32 * 5 = 300 ms, 9600 bytes, exactly five 1920-byte frames; the whole file,
        // header included, is fed in one call.
        File file = Events.wav(new File(app.getCacheDir(), "fed.wav"), Events.pcm(1920 / 32 * 5, 8000));
        eval.feed(Files.readAllBytes(file.toPath()));
        eval.stop();
        ev.await("onResult");
        // 5 whole 60 ms frames: the 44 header bytes were not sent as a sixth
        assertEquals(5, server.wsFrameCount());
    }

    @Test
    public void playbackPlaysTheNewestWavAndReportsToItsListener() throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        List<String> play = new ArrayList<>();
        eval.setPlayBackListener(new SpeechEval.PlayBackListener() {
            public void startPlayBack() { play.add("start"); }
            public void progressPlayBack() { play.add("progress"); }
            public void stopPlayBack() { play.add("stop"); }
        });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures every MediaPlayer the SDK creates, so players.get(i) belongs to the i-th
        // playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File out = new File(app.getExternalFilesDir(null), "output");
        assertTrue(out.mkdirs());
        File old = Events.wav(new File(out, "old.wav"), Events.pcm(100, 8000));
        File newest = Events.wav(new File(out, "new.wav"), Events.pcm(100, 8000));
        File other = Events.wav(new File(app.getCacheDir(), "other.wav"), Events.pcm(100, 8000));
        // old is made 60 s older than new, so the newest file is chosen by modification time;
        // other lies outside output.
        assertTrue(old.setLastModified(newest.lastModified() - 60000));
        for (File f : new File[]{old, newest, other}) {
            // Each file gets a 500 ms duration so that the shadow player can play it to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        }

        eval.playback();
        Events.idleFor(20);
        assertEquals(DataSource.toDataSource(newest.getPath()), players.get(0).getDataSource());
        // A second playback while one is playing adds no events; stopPlayBack then adds stop after
        // start and progress.
        eval.playback(); // while playing
        eval.stopPlayBack();
        assertEquals(Arrays.asList("start", "progress", "stop"), play);

        eval.playback(other.getPath()); // a given file, played to its end
        // Moving the clock 600 ms passes the 500 ms end and gives stop, with no progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(DataSource.toDataSource(other.getPath()), players.get(1).getDataSource());
        assertEquals(Arrays.asList("start", "progress", "stop", "start", "stop"), play);
        eval.stopPlayBack(); // after the end: nothing left to stop

        // A missing file plays nothing and adds no events, so the list stays at five.
        eval.playback(new File(out, "missing.wav").getPath());
        Events.idleFor(20);
        assertEquals(5, play.size());
        eval.setAudioSavePath(other.getPath()); // the save path wins over the newest file
        eval.playback();
        Events.idleFor(20);
        assertEquals(DataSource.toDataSource(other.getPath()), players.get(players.size() - 1).getDataSource());
        assertEquals("start", play.get(5));

        eval.stopPlayBack(); // the save path plays with no .wav left in output
        assertTrue(old.delete() && newest.delete());
        // With no .wav left in output, playback still plays the save path and gives start.
        eval.playback();
        Events.idleFor(20);
        assertEquals(Arrays.asList("start", "stop", "start"), play.subList(5, play.size()));
        assertEquals(DataSource.toDataSource(other.getPath()), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void clearAudioFilesDeletesOnlyWavPcmAndTxtOfTheOutputFolder() throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        File ext = app.getExternalFilesDir(null);
        File out = new File(ext, "output");
        // mkdirs returns false when output already exists from an earlier test, so an existing dir
        // is accepted.
        assertTrue(out.mkdirs() || out.isDirectory());
        for (String name : new String[]{"a.wav", "b.pcm", "c.txt", "d.mp3"}) {
            assertTrue(new File(out, name).createNewFile());
        }
        File rootPcm = new File(ext, "e.pcm");
        assertTrue(rootPcm.createNewFile());
        // Only wav, pcm and txt files inside output go; the mp3, and a pcm in the external root,
        // are kept.
        eval.clearAudioFiles();
        assertEquals(Collections.singletonList("d.mp3"), Arrays.asList(out.list()));
        assertTrue(rootPcm.exists());
    }
}
