/*
 * Runs SpeechEval's online evaluation against a StubServer that Events.host starts for the two app
 * ids in APPS, and checks what the Events listener records as 'name|field|...' strings. Each test
 * builds an instance with createInstance, sets the listener and online init, and must see
 * engineInitState with 00000 before it sets the language and params and starts. The token lives in
 * SpUtils under keys built from the app id, and log files under SoeLog's log dir. Both outlive one
 * instance, so tests rewrite them to force refreshes and uploads. restartServer keeps the port so
 * the address the SDK was given still reaches the new server.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrarel.speech_eval_sdk.SpeechEval.InitSettingOnline;
import com.selrarel.speech_eval_sdk.SpeechEval.LangType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Online evaluation against the stand-in server: sign-in, WebSocket, HTTP upload, logs. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalOnlineTest {

    private static final String APP = "app-one";
    private static final String SECRET = "secret-one";
    /**
     * app-two exists so that a wrong secret for a known app can be told apart from an unknown app
     * id.
     */
    private static final Map<String, String> APPS = Map.of(APP, SECRET, "app-two", "secret-two");

    private Application app;
    private StubServer server;
    /**
     * Tests that need a fresh record replace this and must hand the new one to the instance
     * through setListener, because ready only wires the first.
     */
    private Events ev = new Events();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Events.host(app, APPS);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A new server on the same port, as when the service comes back. */
    private void restartServer() throws Exception {
        // Takes the digits after the url's last colon, so a url ending in ':40123' yields port
        // 40123. The new server binds that same port because the SDK was pointed at that address.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        server.shutdown();
        server = new StubServer(APPS);
        server.start(port);
    }

    /**
     * Both en and zh are set online, and init must report 00000 before the language and the
     * mode/refText params are set; the instance reports to the shared ev.
     */
    private SpeechEval ready(LangType lang, String mode, String refText) throws Exception {
        SpeechEval eval = SpeechEval.createInstance(app);
        eval.setListener(ev);
        eval.setInitLanguageEn(InitSettingOnline.OralOnLine);
        eval.setInitLanguageZn(InitSettingOnline.OralOnLine);
        eval.init(APP, SECRET, "user-1");
        assertTrue(ev.await("engineInitState").startsWith("engineInitState|00000|"));
        eval.setLangType(lang);
        eval.setParamsJson(new JSONObject().put("mode", mode).put("refText", refText));
        return eval;
    }

    /** init with en (or ja) online; returns the code engineInitState gives. */
    private String init(String appId, String secret, boolean ja) {
        // A private Events per call, so each init's code is read from its own instance and not
        // from an earlier one.
        Events e = new Events();
        SpeechEval eval = SpeechEval.createInstance(app);
        eval.setListener(e);
        if (ja) {
            eval.setInitLanguageJa(InitSettingOnline.OralOnLine);
        } else {
            eval.setInitLanguageEn(InitSettingOnline.OralOnLine);
        }
        eval.init(appId, secret, "user-1");
        // The event reads 'engineInitState|code|...', so the second field is the code.
        return e.await("engineInitState").split("\\|")[1];
    }

    /**
     * Waits for onResult, whose last field must be 'true', and parses the JSON between the prefix
     * and that last '|'. Using lastIndexOf keeps any '|' inside the JSON intact.
     */
    private static JSONObject result(Events e) throws Exception {
        String r = e.await("onResult|");
        assertTrue(r.endsWith("|true"));
        return new JSONObject(r.substring("onResult|".length(), r.lastIndexOf('|')));
    }

    /**
     * Polls every 20 ms and fails after 15 s. The deadline is checked before each idle, so a
     * condition that never holds ends the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Events.idleFor(20);
        }
    }

    /**
     * The token the SDK stores for APP; comparing it before and after a call shows whether a new
     * one was fetched.
     */
    private String token() {
        return SpUtils.getString(app, "soe-token-" + APP);
    }

    /**
     * True only when one single log line the server received holds every part; parts spread over
     * different lines do not count.
     */
    private boolean linesContain(String... parts) {
        for (String l : server.logLines()) {
            boolean all = true;
            for (String p : parts) {
                all &= l.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private File[] logFiles() {
        // Only .log files count, and a missing dir reads as an empty array instead of null, so
        // length checks work before anything is written.
        File[] f = SoeLog.getLogDir(app).listFiles((d, n) -> n.endsWith(".log"));
        return f == null ? new File[0] : f;
    }

    @Test
    public void createInstanceSendsTheDayLogsAndDropsThem() throws Exception {
        SoeLog.offlineError(app, APP, "task-off", "sentence", "set_data#-11007", ErrorCodes.errAudioTooShort, false, LangType.enUS);
        SoeLog.onlineWarning(app, APP, "task-warn", "sentence", ErrorCodes.errWsConnLost, LangType.enUS);
        SoeLog.onlineWarning(app, "stranger", "task-x", "sentence", ErrorCodes.errWsConnLost, LangType.enUS);
        // The server is shut down before the online error is written, so that error also stays a
        // file and there are four files in all.
        server.shutdown();
        SoeLog.onlineError(app, APP, "task-err", "sentence", ErrorCodes.errWsConnFail, LangType.enUS);
        waitFor(() -> logFiles().length == 4);
        restartServer();

        // A bare createInstance triggers the upload of the kept logs; each is matched by its task
        // id and the code text in its line.
        SpeechEval.createInstance(app);
        waitFor(() -> linesContain("task-off", "12502|") && linesContain("task-warn", "[warning] 13021|")
                && linesContain("task-err", "[error] 13020|"));
        // The server refuses the unknown appId's upload: only that appId's logs are kept.
        waitFor(() -> logFiles().length == 1);
        // Waits a little longer so that the count of one is stable and not a moment in the middle
        // of deletion.
        Events.idleFor(300);
        assertTrue(logFiles()[0].getName().contains("_stranger_"));
        assertEquals(1, app.getExternalFilesDir(null).list((d, n) -> n.startsWith("upload_")).length);
    }

    @Test
    public void initGetsATokenOrReportsTheMappedError() {
        // A blank secret gives 10001, an unknown app id gives 11013, and a known app with a wrong
        // secret gives 11011.
        assertEquals("10001", init(APP, " ", false));
        assertEquals("11013", init("nobody", SECRET, false));
        assertEquals("11011", init("app-two", "wrong", false));
        // An address set through a new Params object is used by the next init, so a path with no
        // JSON reply maps to errNetwork. It is set back to the server's url before the later
        // inits.
        new SpeechEval.Params().setServerAPI(server.url() + "/none"); // a 404 with no JSON
        assertEquals(ErrorCodes.errNetwork.getCode(), init(APP, SECRET, false));
        new SpeechEval.Params().setServerAPI(server.url());
        // The ja init fetches and stores a token of three dot-separated parts. The en init for the
        // same app id then finds it under the same key.
        assertEquals("00000", init(APP, SECRET, true));
        String cached = token();
        assertEquals(3, cached.split("\\.").length);
        // en finds the token cached: no new one is fetched.
        assertEquals("00000", init(APP, SECRET, false));
        assertEquals(cached, token());
    }

    @Test
    public void startWavFileScoresThatFile() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "sentence", "hello world");
        // 1200 ms of audio, which the result reports as a duration of 1.2 s.
        File wav = Events.wav(new File(app.getFilesDir(), "a.wav"), Events.pcm(1200, 8000));
        eval.start(wav.getPath());
        // The task id in onWsStart's second field must equal the result's taskId, tying the result
        // to this start.
        String taskId = ev.await("onWsStart").split("\\|")[1];
        JSONObject r = result(ev);
        assertEquals(taskId, r.getString("taskId"));
        assertEquals(2, r.getJSONArray("wordInfo").length());
        assertEquals("world", r.getJSONArray("wordInfo").getJSONObject(1).getString("refText"));
        assertEquals(1.2, r.getDouble("duration"), 0.001);
        assertTrue(r.getDouble("overall") > 0);

        ev = new Events();
        eval.setListener(ev);
        List<String> starts = new ArrayList<>();
        // A missing file fails with 10005 both as an onError event and through the start callback,
        // and the callback is called once.
        eval.start(new File(app.getFilesDir(), "none.wav").getPath(), err -> starts.add(err.getCode()));
        ev.await("onError|10005|");
        assertEquals(List.of("10005"), starts);
    }

    @Test
    public void fedAudioIsScoredAndItsVolumeReported() throws Exception {
        SpeechEval eval = ready(LangType.zhHans, "sentence", "你好世界");
        eval.start();
        // 300 ms of quiet audio, then 900 ms of loud audio, 1.2 s in all. Each feed gives one
        // onGetVolume: the first value is below 5 and the second above 40.
        eval.feed(Events.pcm(300, 1000));
        eval.feed(Events.pcm(900, 16000));
        eval.stop();
        JSONObject r = result(ev);
        assertEquals(4, r.getJSONArray("wordInfo").length());
        assertEquals(1.2, r.getDouble("duration"), 0.001);
        List<Double> volumes = new ArrayList<>();
        for (String e : ev.snapshot()) {
            if (e.startsWith("onGetVolume|")) {
                volumes.add(Double.parseDouble(e.split("\\|")[1]));
            }
        }
        assertEquals(2, volumes.size());
        assertTrue(volumes.toString(), volumes.get(0) < 5 && volumes.get(1) > 40);
    }

    @Test
    public void fedAudioReachesTheServerInWholeFramesRoundedUp() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        eval.start();
        eval.feed(Events.pcm(30, 8000));   // 960 bytes
        eval.feed(new byte[3000]);
        eval.feed(Events.pcm(20, 8000));   // 640 bytes: 4600 in all
        eval.stop();
        // 960 + 3000 + 640 = 4600 bytes, which at 32 bytes per ms is 143.75 ms. Sent in 1920-byte
        // frames, 4600 / 1920 = 2.4 rounds up to 3 frames, or 5760 bytes, which is the 0.18 s the
        // result reports.
        assertEquals(0.18, result(ev).getDouble("duration"), 0.001);
        assertEquals(3, server.wsFrameCount());
    }

    @Test
    public void startFileUploadsTheWholeFile() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "sentence", "good morning");
        File wav = Events.wav(new File(app.getFilesDir(), "b.wav"), Events.pcm(800, 8000));
        // startFile goes by HTTP, so the server's last fields show format 'wav' and langType
        // 'en-US' for LangType.enUS.
        eval.startFile(wav.getPath(), null);
        JSONObject r = result(ev);
        assertEquals(0.8, r.getDouble("duration"), 0.001);
        assertEquals("good morning", r.getString("refText"));
        assertEquals("wav", server.lastHttpFields().get("format"));
        assertEquals("en-US", server.lastHttpFields().get("langType"));
    }

    @Test
    public void realtimeResultsComeBeforeTheResult() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "chapter", "one two three four");
        eval.setRealtime(true);
        eval.start();
        eval.feed(Events.pcm(1200, 8000));
        eval.stop();
        result(ev);
        List<String> all = ev.snapshot();
        int realtime = -1;
        int last = -1;
        // Keeps the first onRealtimeResult index and the last onResult index, so any realtime
        // result before the final result passes.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).startsWith("onRealtimeResult|") && realtime < 0) {
                realtime = i;
            }
            if (all.get(i).startsWith("onResult|")) {
                last = i;
            }
        }
        assertTrue(all.toString(), realtime >= 0 && realtime < last);
    }

    @Test
    public void cancelDropsTheResultAndTheNextStartWorks() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        eval.start();
        eval.feed(Events.pcm(600, 8000));
        eval.stop();
        // cancel after stop still drops the pending result: a full second passes with no onResult.
        eval.cancel();
        Events.idleFor(1000);
        assertNull(ev.find("onResult"));

        // The same instance restarts without a new init, and this run's 600 ms reaches the result.
        eval.start();
        eval.feed(Events.pcm(600, 8000));
        eval.stop();
        assertEquals(0.6, result(ev).getDouble("duration"), 0.001);
    }

    @Test
    public void startChecksItsParameters() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "sentence", "x");
        List<String> starts = new ArrayList<>();
        // Each bad parameter set fails the start. The error event names the parameter, and the
        // callback collects the same code in order.
        eval.setParamsJson(new JSONObject().put("refText", "hello"));
        eval.start(err -> starts.add(err.getCode()));
        ev.await("onError|10001|mode");
        ev = new Events();
        eval.setListener(ev);
        eval.setParamsJson(new JSONObject().put("mode", "sentence"));
        eval.start(err -> starts.add(err.getCode()));
        ev.await("onError|10001|refText");
        eval.setParamsJson(new JSONObject().put("mode", "sing").put("refText", "hello"));
        eval.start(err -> starts.add(err.getCode()));
        ev.await("onError|10002|mode");
        assertEquals(List.of("10001", "10001", "10002"), starts);

        // Online, a refText over the limit and out-of-range values do not stop the start:
        // the values are reset with a warning and reach the server reset.
        ev = new Events();
        eval.setListener(ev);
        // 2001 words joined by single spaces, 10004 characters.
        String longText = "word ".repeat(2001).trim();
        eval.setParamsJson(new JSONObject().put("mode", "sentence").put("refText", longText));
        eval.setLooseness(12);
        eval.setScale(0);
        eval.setRatio(2f);
        eval.setResponseTimeout(300);
        eval.setConnectTimeout(1);
        // Looseness 12 becomes 4, scale 0 becomes 100, ratio 2 becomes 1.0, and timeouts of 300
        // and 1 both become 15. The five 10002 warnings match these five resets, and the long
        // refText reaches the server unchanged.
        eval.start(err -> starts.add(err.getCode()));
        eval.feed(Events.pcm(600, 8000));
        eval.stop();
        // The result echoes the request the server received under params.request, so the values
        // are read from there.
        JSONObject request = result(ev).getJSONObject("params").getJSONObject("request");
        // The fourth callback gets 00000: this start went ahead despite the resets.
        assertEquals("00000", starts.get(3));
        assertEquals(5, ev.snapshot().stream().filter(e -> e.startsWith("onWarning|10002|")).count());
        assertEquals(4, request.getInt("looseness"));
        assertEquals(100, request.getInt("scale"));
        assertEquals(1.0, request.getDouble("ratio"), 0);
        assertEquals(15, request.getInt("responseTimeout"));
        assertEquals(15, request.getInt("connectTimeout"));
        assertEquals(longText, request.getJSONObject("params").getString("refText"));
    }

    @Test
    public void updateRefreshesTheTokenAndItsExpireTime() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        String before = token();
        String[] got = {null};
        // update(true, ...) fetches a new token; onResult gets the raw JSON reply, whose data
        // holds token and expireTime.
        eval.update(true, new SpeechEval.OnUpdateListener() {
            @Override
            public void onError(String code, String msg) {
                got[0] = "error " + code;
            }

            @Override
            public void onResult(String result) {
                got[0] = result;
            }
        });
        // The listener may run on another thread, so the test polls the array until either outcome
        // sets it.
        waitFor(() -> got[0] != null);
        JSONObject data = new JSONObject(got[0]).getJSONObject("data");
        assertNotEquals(before, data.getString("token"));
        assertEquals(data.getString("token"), token());
        assertEquals(data.getLong("expireTime"), eval.getExpireTimestamp(true));
        // expireTime is in seconds, as the comparison with currentTimeMillis / 1000 shows, and
        // lies more than 3 days ahead.
        assertTrue(data.getLong("expireTime") > System.currentTimeMillis() / 1000 + 3 * 86400);
    }

    @Test
    public void cachedTokenIsReusedAndAnExpiredOneFetchedAgain() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        String first = token();
        eval.start();
        ev.await("onWsStart");
        eval.cancel();
        // A start with a valid cached token reaches onWsStart without fetching, so the stored
        // token is unchanged.
        assertEquals(first, token());

        // The cached reply is kept as JSON under 'soe-token-json-' + APP. An expireTime one second
        // in the past makes the next start fetch a new token.
        JSONObject json = new JSONObject(SpUtils.getString(app, "soe-token-json-" + APP));
        json.getJSONObject("data").put("expireTime", System.currentTimeMillis() / 1000 - 1);
        SpUtils.save(app, "soe-token-json-" + APP, json.toString());
        ev = new Events();
        eval.setListener(ev);
        eval.start();
        ev.await("onWsStart");
        eval.cancel();
        assertNotEquals(first, token());
    }

    @Test
    public void aRefusedTokenRefreshKeepsTheCachedToken() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        JSONObject json = new JSONObject(SpUtils.getString(app, "soe-token-json-" + APP));
        long expire = System.currentTimeMillis() / 1000 + 86400; // within 3 days: refreshed in the background
        json.getJSONObject("data").put("expireTime", expire);
        SpUtils.save(app, "soe-token-json-" + APP, json.toString());
        StubServer other = new StubServer(Map.of()); // it knows neither the app nor its token
        other.start(0);
        // Points the SDK at a server that refuses both the refresh and the token, so the start
        // fails with 11004.
        new SpeechEval.Params().setServerAPI(other.url());
        eval.start();
        ev.await("onError|11004|"); // and 11004 asks for a new token too
        // Gives the background refresh and the one asked for by 11004 time to fail before the test
        // checks that the cached expireTime and token are kept.
        Events.idleFor(1000);
        other.shutdown();
        assertEquals(expire, eval.getExpireTimestamp(true));
        assertEquals(json.getJSONObject("data").getString("token"), token());
    }

    @Test
    public void onlineErrorsArePostedAtOnceOrKeptUntilTheServerIsBack() throws Exception {
        SpeechEval eval = ready(LangType.enUS, "word", "apple");
        File wav = Events.wav(new File(app.getFilesDir(), "c.wav"), Events.pcm(600, 8000));
        // With the server down, startFile fails with 13011 and that error is kept as one log file.
        server.shutdown();
        eval.startFile(wav.getPath(), null);
        ev.await("onError|13011|");
        waitFor(() -> logFiles().length == 1);

        // The new server does not know the old token: 11004 is posted at once.
        restartServer();
        ev = new Events();
        eval.setListener(ev);
        eval.start();
        // The fourth field of onError is the task id, which the server's log line carries in
        // brackets.
        String taskId = ev.await("onError|11004|").split("\\|")[3];
        waitFor(() -> linesContain("[" + taskId + "]", "[error] 11004|"));
        // The 11004 error was posted at once and left no file, so only the 13011 file remains.
        assertEquals(1, logFiles().length);

        // A new instance uploads the kept 13011 log and then deletes its file.
        SpeechEval.createInstance(app);
        waitFor(() -> linesContain("[error] 13011|"));
        waitFor(() -> logFiles().length == 0);
    }
}
