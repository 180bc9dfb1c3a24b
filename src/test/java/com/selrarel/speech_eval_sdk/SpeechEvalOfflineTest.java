/*
 * Exercises SpeechEval's offline side under Robolectric: model extraction from assets or from a
 * model path, the licence step the server refuses, scoring, warnings and errors, renewal, auth
 * code clearing and teardown. setUp gives each test a fresh host, a cleared startCalled flag and
 * an engine with no model, since engine state outlives instances. Scoring tests skip init: load
 * calls SpeechEvalOffline.init directly with an empty code, start drives offlineDoStart, feed
 * pushes PCM and stop brings onResult, all caught by Events. Helpers at the end build the model
 * tree, its tar and the list file that checks it.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;

import com.selrarel.speech_eval_sdk.SpeechEval.InitSettingOnline;
import com.selrarel.speech_eval_sdk.SpeechEval.LangType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Offline init and evaluation. The licence stays in force (the stand-in activation server
 * refuses), so scoring is tested behind it: the engine loaded with the empty code as the trial
 * path does, then offlineDoStart, feed, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalOfflineTest {

    private static final String EN = LangType.enUS.getValue();
    private static final String ZH = LangType.zhHans.getValue();
    /**
     * The trailing newlines count: the list file records 6 bytes for version.txt and 9 for config.
     */
    private static final String VERSION = "1.0.0\n";
    private static final String CONFIG = "stand-in\n";
    /**
     * The engineInitState event every offline-only init ends with here, since the activation
     * server refuses.
     */
    private static final String REFUSED = "engineInitState|12198|" + ErrorCodes.errOnlineAuthOthers.getMsg();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Events.host(app, Map.of("app", "secret"));
        // startCalled is static, so a previous test's start would carry over without this reset.
        SpeechEval.startCalled = false;
        JNI.releaseModelAll(); // the engine's state is global: start with no model
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void initEnCopiesTheAssetModelThenTheLicenceIsRefused() throws Exception {
        assets(EN);
        SpeechEval eval = SpeechEval.createInstance(app);
        // Offline init copies the asset model under the instance's model path, in
        // model/soe/<lang>/.
        File config = new File(eval.getModelPath(), "model/soe/" + EN + "/config");
        File version = new File(config.getParentFile(), "version.txt");

        Events ev = init(eval, InitSettingOnline.OraloffLine); // no model yet: extracted
        assertEquals(REFUSED, ev.find("engineInitState"));
        assertNotNull(ev.find("onWarning|12198"));
        // The archive's config content on disk shows the tar was extracted.
        assertEquals(CONFIG, read(config));

        write(config, "STAND-IN\n"); // same version and sizes: left alone
        init(eval, InitSettingOnline.OraloffLine);
        assertEquals("STAND-IN\n", read(config));

        write(version, "0.9.0\n"); // another version: extracted again
        init(eval, InitSettingOnline.OraloffLine);
        assertEquals(VERSION, read(version));
        assertEquals(CONFIG, read(config));
    }

    @Test
    public void initZhExtractsTheModelPathArchiveAndTheRefusalLoadsNoModel() throws Exception {
        File dir = tmp.newFolder("models");
        // Gzipped here, while the asset tar is plain, so both archive forms are covered.
        Files.write(new File(dir, ZH + ".tar.gz").toPath(), modelTar(ZH, true));
        write(new File(dir, ZH + ".txt"), list(ZH));
        SpeechEval eval = SpeechEval.createInstance(app);
        eval.setModelPath(dir.getPath());
        // Chinese is offline and English None, so only the zh model is handled.
        eval.setInitLanguageZn(InitSettingOnline.OraloffLine);

        assertEquals(REFUSED, init(eval, InitSettingOnline.None).find("engineInitState"));
        // version.txt from the archive shows extraction finished before the refusal.
        assertEquals(VERSION, read(new File(dir, "model/soe/" + ZH + "/version.txt")));
        // JNI.initModel was never reached: the engine has no model to open a session on
        assertEquals(-11000, JSONUtils.getInt(JNI.initSession(eval, ZH, 16000), "error_code"));
    }

    @Test
    public void mixedInitGetsTheTokenButTheOfflinePartIsRefused() throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        // engineInitState reports the token step, which succeeds; the offline licence fails
        // separately and only warns.
        Events ev = init(eval, InitSettingOnline.OralTypeMixed);
        assertEquals("engineInitState|00000|" + ErrorCodes.success.getMsg(), ev.find("engineInitState"));
        // The token is kept under soe-token-<appId>.
        assertFalse(SpUtils.getString(app, "soe-token-app").isEmpty());
        assertNotNull(ev.find("onWarning|12198"));
        // The mixed English engine is not marked ready because its offline half was refused.
        assertFalse(eval.getInitOralTypeMixedEn());
    }

    @Test
    public void offlineEvaluationScoresTheFedAudio() throws Exception {
        String[][] cases = {{EN, "word", "hello"}, {EN, "sentence", "hello world"}, {ZH, "word", "你"}, {ZH, "sentence", "你好"}};
        for (String[] c : cases) {
            // A fresh listener and instance per case, so find sees only this case's callbacks.
            Events ev = new Events();
            SpeechEval eval = offlineEval(ev, c[0], c[1], c[2]);
            assertEquals("00000", start(eval));
            // One second of tone: 32000 bytes.
            eval.feed(Events.pcm(1000, 1000));
            eval.stop();

            JSONObject r = result(ev);
            // English refText splits into words on spaces, Chinese into single characters.
            String[] words = c[2].split(c[0].equals(EN) ? " " : "");
            assertEquals(c[2], r.getString("refText"));
            assertEquals(words.length, r.getJSONArray("wordInfo").length());
            assertEquals(words[words.length - 1], r.getJSONArray("wordInfo").getJSONObject(words.length - 1).getString("refText"));
            // duration is in seconds: 32000 bytes at 32000 bytes per second is 1.0.
            assertEquals(1.0, r.getDouble("duration"), 0);
            assertEquals(67.7, r.getDouble("overall"), 1); // a quiet tone: full fluency and integrity
            // The result carries the same taskId that onWsStart reported.
            assertEquals(ev.find("onWsStart").split("\\|")[1], r.getString("taskId"));
            JSONObject p = r.getJSONObject("params");
            assertFalse(p.getJSONObject("connection").getBoolean("online"));
            assertEquals(c[0], p.getJSONObject("request").getString("langType"));
            assertEquals(c[1], p.getJSONObject("request").getJSONObject("params").getString("mode"));
            assertNull(ev.find("onError"));
        }
    }

    @Test
    public void silentOrNoAudioWarnsAndStillGivesAResult() throws Exception {
        Events ev = new Events();
        SpeechEval eval = offlineEval(ev, EN, "word", "hello");
        start(eval);
        // Half a second of zeros: audio is present but silent, so the volume warning comes and
        // overall is 0.
        eval.feed(Events.pcm(500, 0));
        eval.stop();
        assertNotNull(ev.find("onWarning|" + ErrorCodes.errAudioVolumeTooLow.getCode()));
        assertEquals(0, result(ev).getDouble("overall"), 0);

        Events ev2 = new Events();
        // Same instance with a new listener, so the second run's callbacks land only in ev2.
        eval.setListener(ev2);
        start(eval);
        // Nothing fed between start and stop: the empty-audio warning, and duration 0.
        eval.stop();
        assertNotNull(ev2.find("onWarning|" + ErrorCodes.errAudioEmpty.getCode()));
        assertEquals(0, result(ev2).getDouble("duration"), 0);
    }

    @Test
    public void audioPastTheModeLimitWarnsOnceAndStops() throws Exception {
        Events ev = new Events();
        SpeechEval eval = offlineEval(ev, EN, "word", "hello");
        start(eval);
        byte[] tenSeconds = Events.pcm(10000, 1000);
        // Feeds ten-second buffers until a whole buffer lies past TIME_WORD, so the limit is
        // crossed and one more feed follows the automatic stop.
        for (int ms = 0; ms <= JNIImpl.TIME_WORD + 10000; ms += 10000) {
            eval.feed(tenSeconds); // the 22nd buffer crosses the limit, the 23rd comes after the stop
        }
        eval.stop();
        // Warning and result each arrive once, even though a feed comes after the stop.
        assertEquals(1, count(ev, "onWarning|" + ErrorCodes.errAudioTooLong.getCode()));
        assertEquals(1, count(ev, "onResult"));
        // The result is cut at the limit: duration is TIME_WORD in seconds, not the total fed.
        assertEquals(JNIImpl.TIME_WORD / 1000.0, result(ev).getDouble("duration"), 0);
        assertNull(ev.find("onError"));
    }

    @Test
    public void blankOrTooLongRefTextAndAMissingConfigAreRefusedAtStart() throws Exception {
        Events ev = new Events();
        // A single space counts as empty refText.
        SpeechEval eval = offlineEval(ev, EN, "word", " ");
        assertEquals(ErrorCodes.errOfflineRefTextContent.getCode(), start(eval));
        // One character over MAX_CHAR_WORD in word mode.
        eval.setParamsJson(new JSONObject().put("mode", "word").put("refText", "a".repeat(SpeechEval.MAX_CHAR_WORD + 1)));
        assertEquals(ErrorCodes.errOfflineRefTextTooLong.getCode(), start(eval));
        eval.setParamsJson(new JSONObject().put("mode", "word").put("refText", "hello"));
        // An empty folder as model path: the config check runs at start, after the refText checks
        // have passed.
        eval.setModelPath(tmp.newFolder("no-model").getPath());
        assertEquals(ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist.getCode(), start(eval));
        // Each refusal gives one onError and never starts a task, so no onWsStart follows.
        assertEquals(3, count(ev, "onError"));
        assertNull(ev.find("onWsStart"));
    }

    @Test
    public void realtimeSentenceGivesGrowingPartialResultsBeforeTheResult() throws Exception {
        Events ev = new Events();
        SpeechEval eval = offlineEval(ev, EN, "sentence", "hello world");
        eval.setRealtime(true);
        start(eval);
        for (int i = 0; i < 3; i++) {
            eval.feed(Events.pcm(300, 1000));
        }
        eval.stop();
        List<String> all = ev.snapshot();
        List<Double> durations = new ArrayList<>();
        // Only partials before the final onResult count.
        for (String e : all.subList(0, all.indexOf(ev.find("onResult")))) {
            if (e.startsWith("onRealtimeResult|")) {
                // A limit of 2 keeps any pipe inside the JSON together.
                durations.add(new JSONObject(e.split("\\|", 2)[1]).getDouble("duration"));
            }
        }
        // Three feeds of 300 ms, 9600 bytes each, so the duration grows by 0.3 s per partial.
        assertEquals(List.of(0.3, 0.6, 0.9), durations);
    }

    @Test
    public void offlineRenewalIsRefusedByTheActivationServer() throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        init(eval, InitSettingOnline.OraloffLine);
        List<String> got = new CopyOnWriteArrayList<>();
        // The callbacks arrive on another thread; the loop polls for both for up to 2 s, 100 × 20
        // ms.
        eval.update(false, new SpeechEval.OnUpdateListener() {
            public void onError(String code, String msg) { got.add("onError|" + code); }
            public void onResult(String result) { got.add("onResult|" + JSONUtils.getString(result, "status")); }
        });
        for (int i = 0; i < 100 && got.size() < 2; i++) {
            Thread.sleep(20);
        }
        // The refusal comes twice: first as a result whose status is the code, then as onError.
        assertEquals(List.of("onResult|12198", "onError|12198"), got);

        // Run on its own thread with a 10 s limit, so the test fails rather than hangs if the call
        // blocks.
        FutureTask<Long> expire = new FutureTask<>(() -> eval.getExpireTimestamp(false));
        new Thread(expire).start();
        assertEquals(0L, (long) expire.get(10, TimeUnit.SECONDS)); // no licence: no deadline
    }

    @Test
    public void clearAuthCodeEmptiesTheStoreInUse() throws Exception {
        // With no auth path set, clearAuthCode empties the preferences entry
        // online-auth-v2-<appId>.
        String key = "online-auth-v2-app";
        SpeechEval eval = SpeechEval.createInstance(app);
        SpUtils.save(app, key, "put-by-test");
        eval.clearAuthCode("app");
        assertEquals("", SpUtils.getString(app, key));

        File file = new File(tmp.newFolder("auth"), "app"); // with an auth path: <dir>/<appId>
        eval.setAuthPath(file.getParent());
        write(file, "put-by-test");
        SpUtils.save(app, key, "other-store");
        // With an auth path set, only the file goes; the preferences entry keeps its value.
        eval.clearAuthCode("app");
        assertFalse(file.exists());
        assertEquals("other-store", SpUtils.getString(app, key));
    }

    @Test
    public void destroyReleasesTheOfflineEngines() throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        Events ev = init(eval, InitSettingOnline.OralOnLine);
        // Loaded offline after an online init, so destroy has an engine to release.
        load(eval, ev, EN, "word", "hello");
        assertEquals("00000", start(eval));
        eval.stop();
        eval.destroy();
        // After destroy no session opens, since the model is gone.
        assertEquals(ErrorCodes.errInitSession_InvalidModel.getCode(), start(eval));
    }

    @Test
    public void aModelFileOfAnotherSizeFailsTheListCheckBeforeLoading() throws Exception {
        File dir = modelDir(EN);
        write(new File(dir, "model/soe/" + EN + "/version.txt"), VERSION);
        write(new File(dir, EN + ".txt"), list(EN));
        // The edited config is 17 bytes, not the 9 the list records.
        write(new File(dir, "model/soe/" + EN + "/config"), "stand-in, edited\n");
        SpeechEval eval = SpeechEval.createInstance(app);
        Events ev = new Events();
        eval.setListener(ev);
        eval.setModelPath(dir.getPath());
        // initModelSession is private, so reflection calls it with the app credentials, an empty
        // auth code and the language.
        ErrorCodes.ErrorCode err = ReflectionHelpers.callInstanceMethod(eval, "initModelSession",
                from(String.class, "app"), from(String.class, "secret"), from(String.class, ""), from(String.class, EN));
        assertEquals(ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist5, err);
        assertNotNull(ev.find("onError|" + err.getCode()));
        // The same no-model result as in the zh test shows loading never began.
        assertEquals(-11000, JSONUtils.getInt(JNI.initSession(eval, EN, 16000), "error_code"));
    }

    @Test
    public void feedWithoutStartIsAnOrderError() throws Exception {
        Events ev = new Events();
        // No start ran, and setUp cleared startCalled.
        offlineEval(ev, EN, "word", "hello").feed(Events.pcm(100, 1000));
        assertNotNull(ev.find("onError|" + ErrorCodes.errInvokeOrder.getCode()));
        assertNull(ev.find("onResult"));
    }

    /** init with the appId the stand-in server knows; waits for engineInitState. */
    private static Events init(SpeechEval eval, InitSettingOnline en) {
        Events ev = new Events();
        eval.setListener(ev);
        eval.setInitLanguageEn(en);
        eval.init("app", "secret", "user");
        // engineInitState comes asynchronously; await runs the main looper until it shows up.
        ev.await("engineInitState");
        return ev;
    }

    private SpeechEval offlineEval(Events ev, String lang, String mode, String refText) throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        load(eval, ev, lang, mode, refText);
        return eval;
    }

    /** Loads the engine with the empty auth code, as the trial path does, and sets an offline evaluation. */
    private void load(SpeechEval eval, Events ev, String lang, String mode, String refText) throws Exception {
        File dir = modelDir(lang);
        eval.setModelPath(dir.getPath());
        // The empty auth code as the trial path uses; on a nonzero code the JSON itself becomes
        // the failure message.
        String json = new SpeechEvalOffline().init(eval, app, dir.getPath(), lang, 16000, "");
        assertEquals(json, 0, JSONUtils.getInt(json, "code"));
        eval.setListener(ev);
        eval.setOnline(false);
        eval.setLangType(lang.equals(EN) ? LangType.enUS : LangType.zhHans);
        eval.setParamsJson(new JSONObject().put("mode", mode).put("refText", refText));
    }

    /** offlineDoStart as start() runs it, startCalled first; returns the code the StartListener got. */
    private static String start(SpeechEval eval) {
        String[] code = {null};
        // Set first, as start() would leave it before offlineDoStart runs.
        eval.setStartCalled(true);
        // The one-element array lets the lambda store the code; it is null unless the listener
        // runs before offlineDoStart returns.
        eval.offlineDoStart(err -> code[0] = err.getCode());
        return code[0];
    }

    private static JSONObject result(Events ev) throws Exception {
        String e = ev.find("onResult");
        assertNotNull("no onResult in " + ev.snapshot(), e);
        // The last field is the online flag, which must be false for offline results.
        assertEquals("false", e.substring(e.lastIndexOf('|') + 1));
        // Cut between the first and last pipe, so pipes inside the JSON stay.
        return new JSONObject(e.substring("onResult|".length(), e.lastIndexOf('|')));
    }

    private static long count(Events ev, String prefix) {
        return ev.snapshot().stream().filter(e -> e.startsWith(prefix)).count();
    }

    private File modelDir(String lang) throws IOException {
        File dir = new File(tmp.getRoot(), "model-" + lang);
        write(new File(dir, "model/soe/" + lang + "/config"), CONFIG);
        return dir;
    }

    /** model/soe/<lang>/{version.txt, config} as a tar, gzipped when gz. */
    private static byte[] modelTar(String lang, boolean gz) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar finishes the archive and the gzip trailer before the bytes are read.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gz ? new GzipCompressorOutputStream(bytes) : bytes)) {
            for (String[] f : new String[][] {{"version.txt", VERSION}, {"config", CONFIG}}) {
                TarArchiveEntry entry = new TarArchiveEntry("model/soe/" + lang + "/" + f[0]);
                // The char count equals the UTF-8 byte count only because both contents are ASCII.
                entry.setSize(f[1].length());
                tar.putArchiveEntry(entry);
                tar.write(f[1].getBytes(StandardCharsets.UTF_8));
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The list file: the version, then each model file with its size. No deadline line. */
    private static String list(String lang) {
        // Lines are path|size in bytes: 9 for config and 6 for version.txt.
        return VERSION + "model/soe/" + lang + "/config|" + CONFIG.length() + "\n"
                + "model/soe/" + lang + "/version.txt|" + VERSION.length() + "\n";
    }

    /** <lang>.tar and <lang>.txt as the app's assets, served as from an installed APK's assets/. */
    private void assets(String lang) throws IOException {
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + lang + ".tar"));
            zip.write(modelTar(lang, false));
            zip.putNextEntry(new ZipEntry("assets/" + lang + ".txt"));
            zip.write(list(lang).getBytes(StandardCharsets.UTF_8));
        }
        // addAssetPath is hidden API, so reflection makes the zip readable through
        // app.getAssets().
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", from(String.class, apk.getPath()));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws IOException {
        // Creates parent folders so nested model paths can be written in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
