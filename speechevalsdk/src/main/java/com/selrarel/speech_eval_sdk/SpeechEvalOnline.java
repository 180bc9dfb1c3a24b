/*
 * Runs one online speech-evaluation session: start refreshes a token, opens a WebSocket, polls
 * until it opens and sends a start command, and stop flushes the buffered audio, sends a stop
 * command and arms a response timer. Recorded PCM chunks from setData are buffered, cut into
 * 1920-byte frames, Opus-encoded and sent over the socket. Once startOffline or startHttp sets
 * retry, audio goes instead to the offline engine when mixed mode is allowed, or, at stop, the
 * saved WAV file is uploaded over HTTP with retries. The shared flags (timeout, onErrorCalled,
 * onResultCalled, stopEnd, stopSent, cancel, retry) decide which callbacks reach the caller. The
 * expected order is start, then setData calls, then stop, with cancel allowed at any point.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.selrarel.libopus.Opus;
import com.selrarel.speech_eval_sdk.auth.Auth;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves successive sessions: start resets the per-session flags and buffers, so
 * state from an earlier session only matters until the next start.
 */
class SpeechEvalOnline {

    /**
     * Wrapper around the caller's listener; it is handed to the socket client and is also what the
     * HTTP response parser calls through online.listener, so socket and HTTP results pass the same
     * gates.
     */
    private final WsListener listener;
    /**
     * Every timeout runnable is posted here on the main looper, and
     * removeCallbacksAndMessages(null) is used throughout to drop all pending timers at once, not
     * one specific timer.
     */
    private final Handler handler;
    /**
     * True once the socket path has been given up for offline or HTTP evaluation; setData then
     * stops filling the socket buffer, stop takes the fallback branch, and socket errors are
     * dropped.
     */
    private boolean retry = false;
    /**
     * Kept from startWebSocket so that startOffline can hand the same listener to the offline
     * engine.
     */
    private SpeechEval.StartListener startListener;
    private Timer timer;
    SpeechEvalOnline(SpeechEval eval, WsListener listener) {
        // Inside this anonymous class, listener means the constructor parameter, which shadows the
        // field, so each call is forwarded to the caller's listener. Every callback returns early
        // once a timeout runnable has set timeout, so nothing reaches the caller after a timeout
        // has been reported.
        this.listener = new WsListener() {
            @Override
            public void onStart(String taskId) {
                // Once stop() has run on the socket path (stopEnd), a late start acknowledgement
                // asks eval to stop. After the stop command has been sent (stopSent), the pending
                // response timer is kept armed.
                if (timeout) return;
                listener.onStart(taskId);
                if (stopEnd) eval.doStop();
                if (stopSent) return;
                // Otherwise every pending timer is cleared, including the not-started timer armed
                // by stop, so a start acknowledgement that arrives after stop cancels that error
                // report.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onResult(String msg) {
                // Set before the timeout check, so a pending HTTP onFailure ignores its failure
                // even when the result itself was dropped.
                onResultCalled = true;
                if (timeout) return;
                try {
                    // The message is a JSON envelope and only its "payload" string is forwarded.
                    // If the text is not JSON, the parse throws before the timers are cleared. If
                    // the key is missing, the timers are already cleared but nothing is forwarded.
                    JSONObject jsonObject = new JSONObject(msg);
                    handler.removeCallbacksAndMessages(null);
                    // HTTP responses are passed here as the whole message text, so this line also
                    // strips their header and keeps only the payload.
                    msg = jsonObject.getString("payload");
                    listener.onResult(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRealtimeResult(String msg) {
                if (timeout) return;
                try {
                    // Same envelope handling as onResult; each realtime result also clears the
                    // pending response timer.
                    JSONObject jsonObject = new JSONObject(msg);
                    handler.removeCallbacksAndMessages(null);
                    msg = jsonObject.getString("payload");
                    listener.onRealtimeResult(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompleted() {
                if (timeout) return;
                listener.onCompleted();
            }

            @Override
            public void onWarning(String id, String msg) {
                if (timeout) return;
                listener.onWarning(id, msg);
            }

            @Override
            public void onError(String id, String msg) {
                if (timeout) return;
                // The HTTP path sets retry back to false before it forwards its own errors, so
                // those still pass. Socket errors raised while falling back are dropped here.
                if (retry) return;
                // After stop has run on the socket path, socket errors are only logged; a
                // connection lost at that point is handled by stop's own timers.
                if (stopEnd) {
                    SoeTestLog.log("ws-stopEnd-msg","listener.onError"+client);
                    return;
                }
                // Makes any pending timer runnable return at once, so the caller does not get a
                // second error from a timeout.
                onErrorCalled = true;
                SoeTestLog.log("ws-handler","取消计时"+client);
                handler.removeCallbacksAndMessages(null);
                listener.onError(id, msg);
                SoeTestLog.log("ws-onError","listener.onError(code, msg);"+"-"+client);
            }
        };
        SoeTestLog.log("ws-handler","取消计时"+client);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only creates a token; the InitListener receives either the token or the error, and failures
     * are also logged through eval as online errors.
     */
    void init(Context context, SpeechEval eval, String appId, String appSecret, String langtype, InitListener listener) {
        SpeechEvalAuth.createToken(context, eval, appId, appSecret, langtype, new SpeechEvalAuth.Listener() {
            @Override
            public void onError(String id, String msg) {
                listener.onError(id, msg);
            }

            @Override
            public void onAuth(String token) {
                listener.onGetToken(token);
            }

            @Override
            public void logErrorMsg(String id, String msg) {
                eval.logOnlineError(ErrorCodes.newError(id, msg));
            }
        });
    }

    interface InitListener {
        void onWarning(String id, String msg);

        void onError(String id, String msg);

        void onGetToken(String token);
    }

    private SoeOkhttpWsClient client;
    private boolean wsopen;
    private SpeechEval eval;
    private Context context;
    private SpeechEvalOnline  online;
    /**
     * Resets session state, decides whether offline mixed fallback is possible, tears down the
     * previous socket and HTTP call, then refreshes the token. The socket is opened only if the
     * token callback reports startWs; otherwise the start listener is not called at all.
     */
    void start(SpeechEval eval, Context context, String appId, String appSecret, String initlangtype, SpeechEval.StartListener listener, SpeechEvalOnline online, Boolean initOralTypeMixed,  Boolean initOralTypeMixedZn) {
        timeout = false;
        onErrorCalled = false;
        onResultCalled = false;
        cancel = false;
        saveData.clear();
        offSaveData.clear();
        SpeechEval.Params params = eval.params;
        // en-US takes the first flag and every other language takes the Zn flag. The result is
        // then forced to false for modes other than WORD, SENTENCE, CHAPTER and PHONEME, or when
        // the language's model config file is absent.
        if (params.getLangType().getValue().equals("en-US")){
            this.initOralTypeMixed = initOralTypeMixed;
        }else {
            this.initOralTypeMixed = initOralTypeMixedZn;
        }
        // 只有这几种模式支持离线混合评测
        if(params.getMode() != SpeechEval.Mode.WORD && params.getMode() != SpeechEval.Mode.SENTENCE && params.getMode() != SpeechEval.Mode.CHAPTER && params.getMode() != SpeechEval.Mode.PHONEME){
            this.initOralTypeMixed = false;
        }
        // For example, with language en-US this checks getModelPath() + "/model/soe/en-US/config".
        String filePath = eval.getModelPath() + "/model/soe/" + params.getLangType().getValue() + "/config";
        File file = new File(filePath);
        if (!file.exists()) {
            this.initOralTypeMixed = false;
        }
        // 取消之前的超时计时
        handler.removeCallbacksAndMessages(null);
        // Cancels an HTTP upload left from an earlier session, so its callbacks cannot mix with
        // this one.
        HttpUtils.CallCancel();
        if (client != null) {
            //关闭旧链接
            try{
            client.disconnect();}
            catch (NullPointerException e) {
                System.out.println("发生了 NullPointerException7：" + e.getMessage());
            }
            client = null;

        }
        // Ends the polling thread of an earlier socket at its next loop check, before a new client
        // is made.
        this.wsopen = false;
        Auth.updateToken(context, eval, appId, appSecret, initlangtype,false, new Auth.UpdateTokenListener() {
            @Override
            public void onError(String id, String msg) {
                // 获取token阶段出错
                ErrorCodes.ErrorCode error = ErrorCodes.newError(id, msg);
                // A token error is reported both as an online error through eval and to the start
                // listener, which may be null.
                eval.onErrorOnline(error);
                if (listener == null) return;
                listener.onStart(error);
            }

            @Override
            public void onResult(String result, boolean startWs) {
                if (!startWs) return;
                // Opus is initialised before any frame can be encoded; stop releases it again at
                // the end of the session.
                Opus.init();
                eval.startSave();
                startWebSocket(context, eval, listener, online);
            }
        });
    }

    /**
     * Resets the socket-session flags, then builds the client and starts a thread that waits for
     * the connection. The caller's start listener is told about success or failure from that
     * thread, not from the caller's thread.
     */
    private void startWebSocket(Context context, SpeechEval eval, SpeechEval.StartListener listener, SpeechEvalOnline online) {
        SpeechEval.Params params = eval.params;
        startListener = listener;
        stopEnd = false;
        stopSent = false;
        startSent = false;
        format = "opus_raw";
        retry = false;
        sendDataAndStop = false;
        this.eval = eval;
        this.context = context; this.online = online;
        // 请求头配置
        Map<String, String> headers = new HashMap<>();

        // Reads the token from SpUtils under "soe-token-" plus the app id.
        String token = SpUtils.getString(context, "soe-token-" + eval.getAppId());

        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", "1.2.10.9");
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // 获取ws地址
        String wsUrl = Constants.getWsUrl(params.getLangType(), params.getMode());


        wsopen = false;
        // 初始化一个ws
        client = new SoeOkhttpWsClient(context, wsUrl, eval, this.listener,online);
        wsopen = true;


        // 轮询连接状态，连接打开后发送开始评测的指令
        new Thread(() -> {
            while (wsopen) {
                if (client == null) return;

                switch (client.getReadyState()) {
                    case NOT_YET_CONNECTED:
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;

                    case OPEN:
                        // startSent makes sure the start command goes out only once per socket
                        // session.
                        if (startSent) {
                            wsopen = false;
                            break;
                        }


                        SoeTestLog.log("ws-send-open","open-"+client);
                        if (client == null) return;
                        String startJson = getStartJson(params);
                        SoeTestLog.log("ws-send-open","发数据时client状态"+client);
                        try{
                            client.send(startJson);
                        }catch (NullPointerException e) {
                            System.out.println("发生了 NullPointerException：" + e.getMessage());
                        }

                        // Marked as sent even when send threw, so success is still reported and
                        // the loop ends.
                        startSent = true;
                        if (listener != null) {
                            listener.onStart(ErrorCodes.success);
                        }
                        wsopen = false;
                        break;

                    // Unlike CLOSED and CLOSING, this state is not reported to the listener.
                    case WS_CLOSED:
                        client.disconnect();
                        wsopen = false;
                        break;

                    case CLOSED:
                    case CLOSING:
                        if (listener != null && !eval.isCancelCalled()) {
                                listener.onStart(ErrorCodes.errWsConnLost1);
                                eval.onErrorOnline(ErrorCodes.errWsConnLost1);
                                SoeTestLog.log("ws-errWsConnFail1", ErrorCodes.errWsConnLost1 + "-" + client);

                        }
                        wsopen = false;
                        break;
                }
            }
        }).start();
    }

    // ws断开后切换到HTTP评测
    public  void startHttp(Context context, SpeechEval eval, SpeechEvalOnline online) {

        if (stopEnd) {
            SoeTestLog.log("ws-startHttp","已停止");
            return;
        }
        HttpUtils.CallCancel();
        SoeTestLog.log("ws-onError","ws断开 启用Http");
        retry = true;
        this.eval = eval;
        this.context = context;
        this.online = online;
        client = null;
        HttpUtils.CallCancel();
        SoeTestLog.log("ws-isNetworkAvailable","" +  SoeOkhttpWsClient.isNetworkAvailable(context));
    }
    /**
     * Same guard as startHttp. When mixed evaluation is allowed, the offline engine is started
     * with the saved start listener and later fed from offSaveData; otherwise this falls through
     * to HTTP mode. Clearing wsopen ends the polling thread.
     */
    public  void startOffline(Context context, SpeechEval eval, SpeechEvalOnline online) {
        if (stopEnd) {
            SoeTestLog.log("ws-startHttp","已停止");
            return;
        }
        this.context = context;
        this.eval = eval;
        retry = true;
        client = null;
        wsopen = false;
        if(initOralTypeMixed == true){
            SoeTestLog.log("ws-onError","ws断开 启用离线");
            eval.offlineDoStart(startListener);
        }else {
            startHttp(context, eval, online);
        }
    }

    /**
     * Timers are always cleared and any HTTP call is canceled. The cancel flag is set only when a
     * client exists; it makes stop notify and release without sending, and it makes HTTP failure
     * callbacks return early.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (client == null) {
                HttpUtils.CallCancel();
            return;
        }
        cancel = true;
        client.disconnect();
        wsopen = false;
            HttpUtils.CallCancel();
    }

    // 在线与离线的待发送音频缓存
    private List<Byte> saveData = new ArrayList<>();
    private List<Byte> offSaveData = new ArrayList<>();

    /**
     * Empty chunks are ignored, even for saving. Socket audio is buffered even before the socket
     * is open or started, so it is sent once the client reports isStarted. For example, two
     * 1000-byte chunks: the first only buffers, and the second makes 2000 bytes, so one 1920-byte
     * frame is sent and 80 bytes wait.
     */
    void setData(SpeechEval eval, byte[] data, boolean saveAudio) {
        if (data.length == 0) {
            SoeTestLog.log("ws-setData","data.length == 0");
            return;
        }
        if (saveAudio)
            eval.saveAudio(data);
        if(initOralTypeMixed){
            for (byte b : data)
                offSaveData.add(b);
        }
        // In retry mode the socket buffer is left alone; only the offline buffer is drained, and
        // only when mixed evaluation is allowed.
        if (retry) {
            if(initOralTypeMixed){
                sendOfflinePkt(eval);
            }
            return;
        }

        for (byte b : data)
            try {
                saveData.add(b);
            }catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("发生了 ArrayIndexOutOfBoundsException7：" + e.getMessage());
            }

        // Buffered data waits, with no error, until a client exists, is open and has started;
        // sendPkt does the actual sending.
        if (client == null) {
            SoeTestLog.log("ws-setData","client == null111");
            return;
        }
        if (client == null || client.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED || !client.isOpen()) {
            SoeTestLog.log("ws-setData","client.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED");
            return;
        }

        if (!client.isStarted()) {
            SoeTestLog.log("ws-setData","!client.isStarted()"+"-"+client);
            return;
        }

        if (saveData.size() == 0) {
            SoeTestLog.log("ws-setData","saveData.size() == 0");
            return;
        }
        if (saveData.isEmpty()) {
            SoeTestLog.log("ws-setData","saveData.isEmpty()");
            return;
        }

        sendPkt(eval);
    }

    // 按每包 320 * 6 字节切分，交给离线评测
    private void sendOfflinePkt(SpeechEval eval) {
        while (offSaveData.size() >= 320 * 6) {
            byte[] arr = new byte[320 * 6];

            for (int i = 0; i < 320 * 6; i++) {
                if (i > offSaveData.size()) {
                    return;
                }
                arr[i] = offSaveData.get(i);
            }

            int size = offSaveData.size();
            List<Byte> newSaveData = new ArrayList<>(offSaveData.size() - 320 * 6);
            for (int i = 320 * 6; i < size; i++) {
                if (offSaveData == null && offSaveData.size() <= 0) {
                    return;
                }
                if (i >= offSaveData.size()) {
                    return;
                }
                if (offSaveData.size() == 0) {
                    return;
                }
                if (offSaveData.isEmpty()) {
                    return;
                }
                Byte b = offSaveData.get(i);
                if (b != null) {
                            newSaveData.add(b);
                }

            }
            offSaveData = newSaveData;
            // The buffer is replaced before the frame is handed over, so a frame is never passed
            // on twice.
            eval.offlineSetData(arr);
        }
    }

    // 按每包 320 * 6 字节切分，Opus 编码后通过ws发送
    private void sendPkt(SpeechEval eval) {
        while (saveData.size() >= 320 * 6) {
            byte[] arr = new byte[320 * 6];
            for (int i = 0; i < 320 * 6; i++) {
                if (i > saveData.size()) {
                    SoeTestLog.log("ws-setData","i > saveData.size()");
                    return;
                }
                try {
                    arr[i] = saveData.get(i);
                }catch (NullPointerException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException3：" + e.getMessage());
                }
            }

            int size = saveData.size();
            List<Byte> newSaveData = new ArrayList<>(saveData.size() - 320 * 6);

            for (int i = 320 * 6; i < size; i++) {
                if (saveData == null && saveData.size() <= 0) {
                    SoeTestLog.log("ws-setData","setData为空");
                    return;
                }
                if (i >= saveData.size()) {
                    SoeTestLog.log("ws-setData","i >= saveData.size()");
                    return;
                }

                if (saveData.size() == 0) {
                    SoeTestLog.log("ws-setData","saveData.size() == 0");
                    return;
                }
                if (saveData.isEmpty()) {
                    SoeTestLog.log("ws-setData","isEmpty()");
                    return;
                }

                if (saveData.isEmpty()) {
                    return;
                }
                if (i >= saveData.size()) {
                    SoeTestLog.log("ws-setData","i >= saveData.size()222");
                    return;
                }
                try{ Byte b = saveData.get(i);
                    if (b != null) {
                        newSaveData.add(b);
                    }
                }catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException4：" + e.getMessage());
                }

            }
            // The frame leaves the buffer before encoding, so a frame that fails to encode or send
            // is dropped rather than retried.
            saveData = newSaveData;
            byte[] data = Opus.encode(arr);
            if (data == null) {
                SoeTestLog.log("ws-setData","bytes == null");
                return;
            }
            if(data.length == 0){
                SoeTestLog.log("ws-setData","bytes.length == 0");
                saveData.clear();
                return;
            }
            if (client == null) {
                saveData.clear();
                SoeTestLog.log("ws-setData","client == null");
                return;
            }

            if (!client.isOpen()) {
                saveData.clear();
                if(client.isStarted() && !eval.isCancelCalled()) {
                    eval.onErrorOnline(ErrorCodes.errWsConnLost);
                }
                SoeTestLog.log("ws-setData","!client.isOpen()"+client.getReadyState());
                return;
            }

            client.sends(data);
        }
    }

    /**
     * Null when no client exists, for example before the socket is built or after a fallback.
     */
    public SoeOkhttpWsClient.ReadyStates getReadyState() {
        if (client != null) {
           return client.getReadyState();
        }
        return null;
    }

    /**
     * Reset to false at each socket start; it is only written in this class.
     */
    private boolean sendDataAndStop;

    public void setSendDataAndStop(boolean sendDataAndStop) {
        this.sendDataAndStop = sendDataAndStop;
    }

    /**
     * Form fields for the HTTP upload. format is "wav" because the saved file is sent, not Opus
     * frames. Every value is turned into text, whereas the socket start command sends numbers and
     * booleans, and ratio comes from getRatioStr here.
     */
    private static Map<String, String> getBodyInfo(SpeechEval eval) {
        SpeechEval.Params p = eval.params;

        Map<String, String> map = new HashMap<>();

        map.put("langType", p.getLangType().getValue());
        map.put("format", "wav");
        map.put("sampleRate", p.getSampleRate() + "");
        map.put("realtime", p.isRealtime() + "");
        map.put("connti", p.getConnti() + "");
        map.put("mini", p.getMini() + "");
        map.put("connectTimeout", p.getConnectTimeout() + "");
        map.put("responseTimeout", p.getResponseTimeout() + "");
        map.put("looseness", p.getLooseness() + "");
        map.put("scale", p.getScale() + "");
        map.put("audioUrl", p.isAudioUrl() + "");
        map.put("ratio", p.getRatioStr());
        map.put("userId", p.getUserId());
        map.put("params", p.getParamsJson().toString());

        return map;
    }

    /**
     * Same header set as the socket start; the token is read from SpUtils under the same key.
     */
    private static Map<String, String> getHeaders(Context context, SpeechEval eval, File audioFile) {
        String token = SpUtils.getString(context, "soe-token-" + eval.getAppId());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", "1.2.10.9");
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return headers;
    }

    /**
     * stopEnd is set when stop takes the socket path. It blocks startHttp and startOffline,
     * silences socket errors, and makes a late start acknowledgement call eval.doStop.
     * startWebSocket and stopHttp clear it. stopSent keeps the response timer armed against a late
     * onStart.
     */
    private boolean stopEnd;
    private boolean stopSent;

    /**
     * In retry mode it either flushes and stops the offline engine or starts the HTTP upload with
     * 5 retries. On the socket path it handles a missing client, cancel, a closed socket and a
     * not-started socket, each by returning early. A normal stop flushes the audio, sends the stop
     * command and arms the response timer. Only the retry path and the normal path reach the final
     * onStopSending and Opus.release.
     */
    void stop(SpeechEval eval, boolean saveVoice, StopListener listener) {
        SoeTestLog.log("ws-stop-isRetry","停止"+retry);
        if (retry) {
            if(initOralTypeMixed == true){
                // Full frames go first and the leftover is sent as one shorter final chunk. For
                // example, 2500 buffered bytes become one 1920-byte frame and then a 580-byte
                // chunk, before offlineStop.
                if (offSaveData.size() >= (320 * 6)) {
                    sendOfflinePkt(eval);
                }
                //离线发数据
                if (offSaveData.size() > 0) {
                    byte[] data = new byte[offSaveData.size()];
                    for (int i = 0; i < offSaveData.size(); i++) {
                        data[i] = offSaveData.get(i);
                    }

                    // 发送剩余数据
                    eval.offlineSetData(data);
                    offSaveData.clear();

                }
                eval.offlineStop();
                offSaveData.clear();

                File audioFile = new File(eval.getWavPath());
                if (!saveVoice && audioFile.exists()) {
                    audioFile.delete();
                }
            }else {
                stopHttp(eval, saveVoice, 5);
            }
        } else {
            stopEnd = true;

        // With no client there is nothing to flush; the buffer is dropped and Opus released, but
        // the stop listener is not called.
        if (client == null ) {
            SoeTestLog.log("ws-stop-isRetry","client == null");
            saveData.clear();
            Opus.release();

            return;
        }
        // A cancelled session notifies and releases without sending. onErrorCalled makes any timer
        // posted later return at once.
        if(cancel){

            saveData.clear();
            listener.onStopSending();
            Opus.release();
            onErrorCalled = true;
            return;
        }


        // The socket is closed. A connection loss is reported only if evaluation had started.
        // Then, after responseTimeout + 2 seconds (12 s for a timeout of 10), the runnable drops
        // the client and falls back to HTTP upload.
        if (!client.isOpen()) {
            SoeTestLog.log("ws-stop", "!client.isOpen()" + "-" + client);
            if (client != null) {
                try{
                    if (client.isStarted() && !eval.isCancelCalled()) {
                        saveData.clear();
                        eval.onErrorOnline(ErrorCodes.errWsConnLost);
                        SoeTestLog.log("ws-errWsConnFail2", ErrorCodes.errWsConnLost + "-" + client);
                    }

                }catch (NullPointerException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException5：" + e.getMessage());
                }
            }
            int responseTimeout = eval.params.getResponseTimeout();

            // 超时未收到结果则改用HTTP评测
            Runnable runnable = () -> {
                if (onErrorCalled) return;
                handler.removeCallbacksAndMessages(null);
                if (client != null) {
                    client.disconnect();
                    client = null;
                }
                // stopHttp clears stopEnd, so HTTP results and errors get through the wrapper
                // again.
                stopHttp(eval, saveVoice, 5);
                saveData.clear();
            };
            handler.postDelayed(runnable, (responseTimeout + 2) * 1000L);

            return;
        }
            // Open but not started: wait responseTimeout + 5 seconds (15 s for 10) before
            // reporting errWsConnFail. A start acknowledgement that arrives first clears this
            // timer in the wrapper, because stopSent is still false.
            if (!client.isStarted()) {
                SoeTestLog.log("ws-stop", "!client.isStarted()" + "-" + client);
                int responseTimeout = eval.params.getResponseTimeout();

                Runnable runnable = () -> {
                    if (onErrorCalled) return;
                    handler.removeCallbacksAndMessages(null);
                    eval.onErrorOnline(ErrorCodes.errWsConnFail);
                    SoeTestLog.log("ws-errWsConnFail3", ErrorCodes.errWsConnFail + "-" + client);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }
                    timeout = true;
                    saveData.clear();
                };
                handler.postDelayed(runnable, (responseTimeout + 5)*1000L);
                return;
            }
            // 发送缓存中剩余的数据
            if (saveData.size() >= (320 * 6)) {
                sendPkt(eval);
            }

            if (saveData.size() > 0) {
                byte[] data = new byte[saveData.size()];

                for (int i = 0; i < saveData.size(); i++) {
                    data[i] = saveData.get(i);
                }

                byte[] bytes = Opus.encode(data);
                // The socket can close during the flush; in that case the session ends here with
                // saving stopped, the listener notified and Opus released, and no stop command is
                // sent.
                if (!client.isOpen()) {
                    saveData.clear();
                    if (client.isStarted()) {
                        eval.onErrorOnline(ErrorCodes.errWsConnLost);
                    }
                    eval.stopSave();
                    listener.onStopSending();
                    Opus.release();

                    return;
                }

                client.sends(bytes);
                saveData.clear();
            }

            // Saving stops before the optional delete, so the WAV file is complete before it is
            // removed or kept.
            eval.stopSave();

            File audioFile = new File(eval.getWavPath());
            if (!saveVoice && audioFile.exists()) {
                audioFile.delete();
            }

            SoeTestLog.log("ws-stop", "正常停止" + "-" + client);
            String stopJson = getStopJson();
            try{
                if (client != null) {
                    client.send(stopJson);
                }
            }catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Earlier timers are dropped before the response timer is armed. stopSent keeps the
            // wrapper's onStart from clearing it, while onResult, onRealtimeResult and onError
            // still do. With a response timeout of 10, errResponseTimeout fires after 15 s.
            handler.removeCallbacksAndMessages(null);
            stopSent = true;

            int responseTimeout = eval.params.getResponseTimeout();

            Runnable runnable = () -> {
                if (onErrorCalled) return;
                handler.removeCallbacksAndMessages(null);
                eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                SoeTestLog.log("ws-ws-Timeout", ErrorCodes.errResponseTimeout + "");
                if (client != null) {
                    client.disconnect();
                    client = null;
                }
                timeout = true;
                saveData.clear();
            };
            handler.postDelayed(runnable, (responseTimeout + 5) * 1000L);
        }
        // Reached after the retry branch and after a normal socket stop.
        if (listener != null) {
                listener.onStopSending();
        }
        Opus.release();
    }

    /**
     * Uploads the saved WAV file. The overall timer is clamped to 60–120 seconds: a timeout of 30
     * becomes 60, 90 stays 90, and 150 becomes 60. If the file is missing, only a log is written
     * and no callback follows.
     */
    private void stopHttp(SpeechEval eval, boolean saveVoice, int retryTimes) {
        stopEnd = false;
        eval.stopSave();
        SoeTestLog.log("ws-stop", "http停止");

        SoeTestLog.log("ws-isNetworkAvailable","http :" +  SoeOkhttpWsClient.isNetworkAvailable(context));
        // 通过取消call禁用了可能存在的HTTP请求
        HttpUtils.CallCancel();

        File audioFile = new File(eval.getWavPath());
        if (audioFile.exists()) {
            SpeechEval.Params params = eval.params;
            int responseTimeout = eval.params.getResponseTimeout();
            // 超出 60~120 秒范围时使用 60 秒
            responseTimeout = responseTimeout < 60 || responseTimeout > 120 ? 60 : responseTimeout;
            // Reports errResponseTimeout once and sets timeout so a late HTTP response is dropped,
            // then deletes the file unless it is to be kept and cancels the call.
            Runnable runnable = () -> {
                if (onErrorCalled) return;
                handler.removeCallbacksAndMessages(null);
                eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                SoeTestLog.log("ws-http-Timeout", ErrorCodes.errResponseTimeout + "");
                timeout = true;
                saveData.clear();
                if (!saveVoice) {
                    audioFile.delete();
                }
                HttpUtils.CallCancel();
            };
            handler.postDelayed(runnable, (responseTimeout * 1000L));
            // start evaluate HTTP speech
            requestHttpSpeech(context, params, retryTimes, audioFile, saveVoice);

        } else {
            System.out.println("File does not exist.");
            SoeTestLog.log("ws-getWavPath", "文件不存在");

        }

    }

    /**
     * Posts the file with form fields and headers. Each failure calls this method again with one
     * fewer retry, so stopHttp's value of 5 allows up to six attempts (5, 4, 3, 2, 1, 0).
     */
    private void requestHttpSpeech(Context context, SpeechEval.Params params, int retryTimes, File audioFile, boolean saveVoice) {
        Map<String, String> bodyInfo = getBodyInfo(eval);
        Map<String, String> headers = getHeaders(context, eval, audioFile);
        HttpUtils.postFormAudioFile(Constants.getHttpUrl(params.getLangType(), params.getMode()),
                bodyInfo, headers, audioFile, HttpUtils.TEXT, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Failures are ignored after a timeout, cancel, result or any earlier
                        // response. An exception whose text contains "Canceled", as from
                        // HttpUtils.CallCancel, ends quietly without retrying.
                        if (timeout) return;
                        if (cancel)return;
                        if (onResultCalled) return;
                        if (onErrorCalled) return;
                        SoeTestLog.log("ws-http-IOException", e.toString());
                        if (e.toString().contains("Canceled")) return;
                        // Without a network there is no retry; the caller gets
                        // errNoInternetConnection through the wrapper, with retry cleared first so
                        // the wrapper lets it through.
                        if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                            retry = false;
                            if (!saveVoice) {
                                audioFile.delete();
                            }
                            online.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                            SoeTestLog.log("ws-http-onError", "13011,无网络连接1");
                            return;
                        }
                        try {
                            // Waits 400 ms before each retry, on the thread that delivered the
                            // failure.
                            Thread.sleep(400L);
                            System.out.println("retryTimes = " + retryTimes);
                            SoeTestLog.log("ws-http-retryTimes", retryTimes + "");
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // 剩余重试次数用完前继续重试
                        if (retryTimes > 0) {
                            requestHttpSpeech(context, params, retryTimes - 1, audioFile, saveVoice);
                        } else {
                            if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                                retry = false;
                                e.printStackTrace();
                                if (!saveVoice) {
                                    audioFile.delete();
                                }
                                online.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                                SoeTestLog.log("ws-http-onError", e.toString());
                                SoeTestLog.log("ws-http-onError", "13011,无网络连接2");
                                return;
                            } else {
                                if (!saveVoice) {
                                    audioFile.delete();
                                }
                                retry = false;
                                // The last attempt failed while a network was present.
                                // errResponseTimeout is reported, and the handler is cleared so
                                // the overall timer does not report it a second time.
                                eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                                handler.removeCallbacksAndMessages(null);
                                SoeTestLog.log("ws-http-onError", ErrorCodes.errResponseTimeout + "");
                            }
                        }
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (timeout) return;

                        // Any response, even an error, sets onErrorCalled, so the pending overall
                        // timer returns without reporting.
                        onErrorCalled = true;
                        String responseInfo = response.body().string();
                        retry = false;
                        if (!saveVoice) {
                            audioFile.delete();
                        }
                        try {
                            JSONObject message = new JSONObject(responseInfo);
                            // The header is read as text and parsed again into an object; a
                            // message without a header is ignored.
                            if (message.has("header")) {
                                String headerText = message.getString("header");
                                JSONObject header = new JSONObject(headerText);
                                String name = header.getString("name");

                                // Each event name goes to the wrapper listener, so onResult and
                                // onRealtimeResult still pull out "payload" from the full message
                                // here. Unknown names are ignored.
                                switch (name) {
                                    case "EvaluationStarted": {
                                        online.listener.onStart(header.getString("taskId"));
                                        SoeTestLog.log("ws-http-EvaluationStarted", "taskId :" + header.getString("taskId"));

                                        break;
                                    }
                                    case "EvaluationResult": {
                                        SoeTestLog.log("ws-http-Result", "Result :" + client + "===" + message.toString());
                                        online.listener.onResult(message.toString());
                                        break;
                                    }
                                    case "EvaluationRealtimeResult":
                                        online.listener.onRealtimeResult(message.toString());
                                        break;

                                    case "EvaluationCompleted":
                                        online.listener.onCompleted();
                                        break;

                                    case "EvaluationWarning": {
                                        String statusText = header.getString("statusText");
                                        String status = header.getString("status");
                                        online.listener.onWarning(status, statusText);
                                        break;
                                    }
                                    case "EvaluationError": {
                                        String statusText = header.getString("statusText");
                                        String status = header.getString("status");
                                        online.listener.onError(status, statusText);
                                        SoeTestLog.log("ws-http-Error", status + statusText);

                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                });
    }

    void finish() {

    }



    /**
     * Sent as the payload "format" of the start command; startWebSocket resets it at each socket
     * start.
     */
    String format = "opus_raw";

    /**
     * Builds the start command as a header (namespace and name) plus a payload of evaluation
     * settings. realtime_full is added for zh-Hans in SENTENCE, CHAPTER, POEM and RECITE, and for
     * en-US in SENTENCE and CHAPTER. phonemes and enable_fluency_dict are added only for en-US
     * CHAPTER.
     */
    String getStartJson(SpeechEval.Params p) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");

            JSONObject payload = new JSONObject();
            payload.put("langType", p.getLangType().getValue());
            payload.put("format", format);
            payload.put("sampleRate", p.getSampleRate());
            payload.put("realtime", p.isRealtime());
            payload.put("connti", p.getConnti());
            payload.put("mini", p.getMini());
            payload.put("connectTimeout", p.getConnectTimeout());
            payload.put("responseTimeout", p.getResponseTimeout());
            payload.put("looseness", p.getLooseness());
            payload.put("scale", p.getScale());
            payload.put("maxPrefixSilence",p.getMaxPrefixSilence());
            payload.put("maxSuffixSilence",p.getMaxSuffixSilence());
            payload.put("audioUrl", p.isAudioUrl());
            payload.put("ratio", "");
            payload.put("userId", p.getUserId());
            if(p.getLangType().getValue().equals(SpeechEval.LangType.zhHans.getValue())){
                if(p.getMode() == SpeechEval.Mode.SENTENCE){ payload.put("realtime_full", p.getRealtimeFull());}
                if(p.getMode() == SpeechEval.Mode.CHAPTER){ payload.put("realtime_full", p.getRealtimeFull());}
                if(p.getMode() == SpeechEval.Mode.POEM){ payload.put("realtime_full", p.getRealtimeFull());}
                if(p.getMode() == SpeechEval.Mode.RECITE){ payload.put("realtime_full", p.getRealtimeFull());}
            }

            if(p.getLangType().getValue().equals(SpeechEval.LangType.enUS.getValue())){
                if(p.getMode() == SpeechEval.Mode.SENTENCE){ payload.put("realtime_full", p.getRealtimeFull());}
                if(p.getMode() == SpeechEval.Mode.CHAPTER){ payload.put("realtime_full", p.getRealtimeFull());}

            if(p.getMode() == SpeechEval.Mode.CHAPTER){
                payload.put("phonemes",p.getPhonemes());
                payload.put("enable_fluency_dict",p.getEnableFluencyDict());
            }
        }
            payload.put("params", p.getParamsJson());

            jsonObject.put("header", header);
            jsonObject.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ratio 以数字而非字符串写入 JSON
        DecimalFormat decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        float ratio = p.getRatio();
        String formattedRatio = decimalFormat.format(ratio + 0.0001);

        return jsonObject.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":" + formattedRatio);
    }

    /**
     * The stop command carries only a header, with no payload.
     */
    String getStopJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");
            jsonObject.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Once true, every timer runnable returns at once. It is set by socket errors, by cancel in
     * stop, and by any HTTP response, not only by errors.
     */
    private boolean onErrorCalled;
    private boolean onResultCalled;
    /**
     * Set by the timeout runnables; from then on the wrapper and the HTTP callbacks drop
     * everything until the next start.
     */
    private boolean timeout;
    private boolean startSent;
    private boolean cancel;
    /**
     * Whether the offline engine may take over this session; it is decided in start from the
     * language, the mode and the model config file.
     */
    private boolean initOralTypeMixed;

    /**
     * Event callbacks shared by the socket client, the wrapper field and the HTTP response
     * dispatcher.
     */
    interface WsListener {

        void onStart(String taskId);

        void onResult(String msg);

        void onRealtimeResult(String msg);

        void onCompleted();

        void onWarning(String warningId, String msg);

        void onError(String errorId, String msg);

    }

    /**
     * Called when stop has finished sending, or when the cancel or closed-socket branches end it
     * early.
     */
    interface StopListener {
        void onStopSending();
    }
}
