/*
 * Runs one speech evaluation session over a websocket. When the socket path fails, it falls back
 * either to an offline evaluator or to an HTTP upload of the saved WAV file. start() refreshes the
 * token, then startWebSocket opens a SoeOkhttpWsClient, polls it on a background thread and sends
 * the start message once it is OPEN. setData buffers PCM in ring buffers and streams 1920-byte
 * chunks encoded with Opus; stop() flushes what is left, sends the stop message and arms a
 * main-looper timeout. The wrapped WsListener, the shared Handler and the flags timeout, retry,
 * stopEnd, stopSent and onErrorCalled decide which events reach the caller.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is reused across sessions: start() resets the per-session flags and both audio
 * buffers before each evaluation.
 */
class SpeechEvalOnline {


    /**
     * Bound to the main looper; every timeout in this class is posted here, and
     * removeCallbacksAndMessages(null) drops all pending timeouts at once.
     */
    private final Handler handler;
    /**
     * Replaced on each startWebSocket and set to null on fallback or timeout; stop() and cancel()
     * treat null as "no socket to talk to", and the polling thread exits when it sees null.
     */
    private SoeOkhttpWsClient client;

    /**
     * Fixed-capacity circular byte buffer: head is the next byte to read, tail the next slot to
     * write, size the bytes held. Every method is synchronized, so the audio thread and the stop
     * path can share one instance.
     */
    static class AudioBuffer {
        private final byte[] buffer;
        private int head = 0;
        private int tail = 0;
        private int size = 0;

        public AudioBuffer(int size) {
            this.buffer = new byte[size];
        }

        /**
         * Drains everything held and returns null rather than an empty array when nothing is
         * buffered; tail needs no change because head ends up equal to it.
         */
        public synchronized byte[] getRemaining() {
            if (size == 0) {
                return null;
            }
            byte[] res = new byte[size];
            for (int i = 0; i < res.length; i++) {
                res[i] = buffer[head];
                head = (head + 1) % buffer.length;
            }
            size = 0;
            return res;
        }

        /**
         * Never rejects data: on overflow the oldest bytes are dropped. Example: capacity 10, head
         * 0, tail 8, size 8, put 5 bytes gives free 2, head moves to 3, size is set to 5 and then
         * becomes 10 after the write, so 3 old bytes are lost. A chunk longer than the capacity
         * leaves only its last capacity bytes.
         */
        public synchronized boolean put(byte[] data) {
            if (data.length > buffer.length - size) {
                int free = buffer.length - size;
                head = (head + data.length - free) % buffer.length;
                size = buffer.length - data.length;
            }
            for (byte b : data) {
                buffer[tail] = b;
                tail = (tail + 1) % buffer.length;
            }
            size += data.length;
            return true;
        }

        /**
         * All or nothing: returns null unless at least sz bytes are buffered. A short tail stays
         * in the buffer until getRemaining collects it.
         */
        public synchronized byte[] get(int sz) {
            if (size < sz) {
                return null;
            }
            byte[] res = new byte[sz];
            for (int i = 0; i < sz; i++) {
                res[i] = buffer[head];
                head = (head + 1) % buffer.length;
            }
            size -= sz;
            return res;
        }

        public synchronized int size() {
            return size;
        }

        /**
         * Only resets the indices; the old bytes stay in the array and are overwritten by later
         * puts.
         */
        public synchronized void clear() {
            size = 0;
            tail = 0;
            head = 0;
        }
    }


    /**
     * The constructor's wrapper receives whole JSON messages in onResult and onRealtimeResult and
     * forwards only their "payload" field to the caller's listener.
     */
    interface WsListener {
        void onStart(String taskId);

        void onResult(String result);

        void onRealtimeResult(String message);

        void onCompleted();

        void onWarning(String statusCode, String statusText);

        void onError(String statusCode, String statusText);
    }

    /**
     * init reports a created token through onGetToken and a failure through onError.
     */
    interface InitListener {
        void onWarning(String statusCode, String statusText);

        void onError(String errorCode, String errorMessage);

        void onGetToken(String token);
    }

    /**
     * stop() calls this when it has finished sending, or has nothing left to send; it does not
     * mean a result has arrived.
     */
    interface StopListener {
        void onStopSending();
    }

    /**
     * The filtering wrapper, not the caller's listener. requestHttpSpeech also calls it, so HTTP
     * results pass through the same checks.
     */
    private final WsListener listener;

    /**
     * Wraps the caller's listener so that no event is forwarded once a timeout runnable has set
     * timeout. The wrapper reads handler only when events arrive, which is after the constructor
     * has assigned it.
     */
    SpeechEvalOnline(SpeechEval speechEvalInstance, WsListener listener) {
        this.listener = new WsListener() {
            @Override
            public void onStart(String taskId) {
                // A timeout has already reported an error to the caller, so late server events are
                // dropped.
                if (timeout) {
                    return;
                }
                listener.onStart(taskId);
                // stop() already ran before the server acknowledged the start, so doStop is
                // invoked once the start event arrives.
                if (stopEnd) {
                    speechEvalInstance.doStop();
                }
                // Once stop() has armed the response timer (stopSent), a late start event must not
                // cancel it.
                if (!stopSent) {
                    handler.removeCallbacksAndMessages(null);
                }

            }

            @Override
            public void onResult(String result) {
                // Set before the timeout check, so a later HTTP failure callback in
                // requestHttpSpeech stays silent even when this result itself is suppressed.
                onResultCalled = true;
                if (timeout) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A parsed result clears every pending timer, including the response timer
                    // armed by stop(). A message that fails to parse leaves the timers running.
                    handler.removeCallbacksAndMessages(null);
                    String payload = jsonObject.getString("payload");
                    listener.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRealtimeResult(String message) {
                if (timeout) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // Realtime results also clear pending timers, so a stream of partial results
                    // keeps resetting the wait.
                    handler.removeCallbacksAndMessages(null);
                    String payload = jsonObject.getString("payload");
                    listener.onRealtimeResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompleted() {
                if (timeout) {
                    return;
                }
                listener.onCompleted();
            }

            @Override
            public void onWarning(String statusCode, String statusText) {
                if (timeout) {
                    return;
                }
                listener.onWarning(statusCode, statusText);
            }

            @Override
            public void onError(String statusCode, String statusText) {
                if (timeout) {
                    return;
                }
                // A fallback (HTTP or offline) has taken over, so errors from the abandoned socket
                // are dropped.
                if (retry) {
                    return;
                }
                // Once stop() has begun on the websocket path, socket errors are not forwarded;
                // the timers armed by stop() report the failure instead.
                if (stopEnd) {
                    SoeTestLog.log("ws-stopEnd-msg", "listener.onError" + client);
                    return;
                }
                // Makes every pending timeout runnable return without acting and silences later
                // HTTP failure callbacks, so the caller gets only one error.
                onErrorCalled = true;
                SoeTestLog.log("ws-handler", "\u53D6\u6D88\u8BA1\u65F6" + client);
                handler.removeCallbacksAndMessages(null);
                // A NullPointerException thrown inside the caller's onError is swallowed.
                try {
                    listener.onError(statusCode, statusText);
                } catch (NullPointerException ignored) {

                }
                SoeTestLog.log("ws-onError", "listener.onError(code, msg);-" + client);
            }
        };
        SoeTestLog.log("ws-handler", "\u53D6\u6D88\u8BA1\u65F6" + client);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates a token through SpeechEvalAuth and relays the outcome. Detailed error messages go to
     * speechEvalInstance.logOnlineError rather than to the listener.
     */
    void init(Context context, SpeechEval speechEvalInstance, String applicationId, String cloudSecretKey, String language, InitListener listener) {
        SpeechEvalAuth.createToken(context, speechEvalInstance, applicationId, cloudSecretKey, language, new SpeechEvalAuth.Listener() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }

            @Override
            public void onAuth(String token) {
                listener.onGetToken(token);
            }

            @Override
            public void logErrorMsg(String errLevel, String errorMessage) {
                speechEvalInstance.logOnlineError(ErrorCodes.newError(errLevel, errorMessage));
            }
        });
    }

    /**
     * Resets per-session state and decides whether the offline mixed fallback is available. It
     * then tears down any previous connection and refreshes the token. The websocket opens only
     * from the token callback, and only when hasNewToken is true; otherwise nothing further
     * happens here.
     */
    void start(SpeechEval speechEvalInstance, Context context, String applicationId, String cloudSecretKey, String language, SpeechEval.StartListener startListener, final SpeechEvalOnline speechEvalOnlineInstance, Boolean oralTypeMixed, Boolean oralTypeMixedZn) {
        timeout = false;
        onErrorCalled = false;
        onResultCalled = false;
        cancel = false;
        saveData.clear();
        offSaveData.clear();
        SpeechEval.Params params = speechEvalInstance.params;
        //是否启用混合评测
        if (params.getLangType().getValue().equals("en-US")) {
            // en-US uses the oralTypeMixed flag; every other language uses oralTypeMixedZn.
            this.initOralTypeMixed = oralTypeMixed;
        } else {
            this.initOralTypeMixed = oralTypeMixedZn;
        }
        SpeechEval.Mode mode = params.getMode();
        // Only the WORD, SENTENCE, CHAPTER and PHONEME modes keep the flag; any other mode turns
        // offline mixing off.
        if (mode == SpeechEval.Mode.WORD || mode == SpeechEval.Mode.SENTENCE || mode == SpeechEval.Mode.CHAPTER || mode == SpeechEval.Mode.PHONEME) {
            this.initOralTypeMixed = initOralTypeMixed;
        } else {
            this.initOralTypeMixed = false;  // 不是四种模式的语音，就不启用离线混合
        }
        // Mixing also needs a model config file, for example modelPath + "/model/soe/en-US/config"
        // for en-US; if it is missing, mixing is turned off.
        if (initOralTypeMixed) {
            String filePath = speechEvalInstance.getModelPath() + "/model/soe/" + params.getLangType().getValue() + "/config";
            File file = new File(filePath);
            if (!file.exists()) {
                this.initOralTypeMixed = false;
            }
        }

        // Clears timers left over from a previous session so they cannot fire into this one, and
        // cancels any in-flight HTTP upload.
        handler.removeCallbacksAndMessages(null);
        HttpUtils.CallCancel();
        if (client != null) {
            try {
                client.disconnect();
            } catch (NullPointerException e) {
                System.out.println("发生了 NullPointerException7：" + e.getMessage());
            }
        }
        client = null;
        // A polling thread left from the previous session ends its loop at the next check.
        wsopen = false;
        Auth.updateToken(context, speechEvalInstance, applicationId, cloudSecretKey, language, false, new Auth.UpdateTokenListener() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                ErrorCodes.ErrorCode error = ErrorCodes.newError(errorCode, errorMessage);
                speechEvalInstance.onErrorOnline(error);
                if (startListener == null) {
                    return;
                }
                startListener.onStart(error);
            }

            @Override
            public void onResult(String authResp, boolean hasNewToken) {
                if (!hasNewToken) {
                    return;
                }

                // Opus is initialised before streaming starts; stop() releases it.
                Opus.init();
                speechEvalInstance.startSave();
                startWebSocket(context, speechEvalInstance, startListener, speechEvalOnlineInstance);
            }
        });
    }

    /**
     * True once startHttp or startOffline has taken over. setData then stops feeding the socket,
     * the wrapper ignores socket errors, and stop() takes the fallback branch.
     */
    private boolean retry = false;
    private SpeechEval.StartListener startListener;
    private Timer timer;
    /**
     * Loop condition for the polling thread. It is cleared once the connection reaches any state
     * other than NOT_YET_CONNECTED.
     */
    private boolean wsopen;

    private SpeechEval speechEvalInstance;
    private Context context;
    private SpeechEvalOnline speechEvalOnlineInstance;

    /**
     * Resets the per-connection flags and stores the session objects that the fallback paths
     * reuse. It then creates the client and starts a thread that waits for the connection to
     * settle and sends the start message.
     */
    private void startWebSocket(Context context, SpeechEval speechEvalInstance, SpeechEval.StartListener startListener, SpeechEvalOnline speechEvalOnlineInstance) {
        SpeechEval.Params params = speechEvalInstance.params;
        this.startListener = startListener;
        stopEnd = false;
        stopSent = false;
        startSent = false;
        format = "opus_raw";
        retry = false;
        sendDataAndStop = false;
        this.speechEvalInstance = speechEvalInstance;
        this.context = context;
        this.speechEvalOnlineInstance = speechEvalOnlineInstance;

        HashMap<String, String> headers = new HashMap<>();
        String token = SpUtils.getString(context, "soe-token-" + speechEvalInstance.getAppId());
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", "1.6.2.5");
        headers.put("os", "Android " + android.os.Build.VERSION.RELEASE);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        headers.put("deviceId", deviceId);
        String wsUrl = Constants.getWsUrl(params.getLangType(), params.getMode());
        wsopen = false;
        // wsopen is raised only after the client exists, so the polling thread never starts
        // against the previous client.
        client = new SoeOkhttpWsClient(context, wsUrl, speechEvalInstance, listener, speechEvalOnlineInstance);
        wsopen = true;
        // Polls every 10 ms while NOT_YET_CONNECTED. On OPEN it sends the start message once and
        // reports success. On CLOSING or CLOSED it reports errWsConnLost1, unless a cancel is in
        // progress. On WS_CLOSED it disconnects.
        Thread thread = new Thread(() -> {
            while (wsopen) {
                // Copied to a local on each turn because other threads set client to null; the
                // thread ends as soon as that happens.
                SoeOkhttpWsClient c = client;
                if (c == null) {
                    return;
                }
                SoeOkhttpWsClient.ReadyStates state = c.getReadyState();

                switch (state) {
                    case NOT_YET_CONNECTED: {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case OPEN: {
                        // Guards against sending the start message twice if the loop runs again
                        // while the socket is still OPEN.
                        if (startSent) {
                            wsopen = false;
                            break;
                        }
                        SoeTestLog.log("ws-send-open", "open-" + client);
                        if (client == null) return;
                        String startJson = getStartJson(params);
                        SoeTestLog.log("ws-send-open", "发数据时client状态" + client);
                        try {
                            client.send(startJson);
                        } catch (NullPointerException e) {
                            // 处理空指针异常
                            System.out.println("发生了 NullPointerException：" + e.getMessage());
                        }
                        // Marked as sent even when send threw, so the start message is never
                        // retried.
                        startSent = true;
                        if (startListener != null) {
                            startListener.onStart(ErrorCodes.success);
                        }
                        wsopen = false;
                        break;
                    }
                    case CLOSING:
                    case CLOSED:
                        // A user-initiated cancel closes the socket on purpose, so it is not
                        // reported as a lost connection.
                        if (startListener != null && !speechEvalInstance.isCancelCalled()) {
                            startListener.onStart(ErrorCodes.errWsConnLost1);
                            speechEvalInstance.onErrorOnline(ErrorCodes.errWsConnLost1);
                            SoeTestLog.log("ws-errWsConnFail1", ErrorCodes.errWsConnLost1 + "-" + client);

                        }
                        wsopen = false;
                        break;
                    case WS_CLOSED: {
                        client.disconnect();
                        wsopen = false;
                        break;
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Switches the session to the HTTP fallback: retry is raised, buffered socket audio is dropped
     * and the client is released. The upload itself happens later, when stop() calls stopHttp with
     * the recorded WAV file. It does nothing once stop() has begun on the websocket path.
     */
    public void startHttp(Context context, SpeechEval speechEvalInstance, SpeechEvalOnline speechEvalOnlineInstance) {
        if (stopEnd) {
            SoeTestLog.log("ws-startHttp", "已停止");
            return;
        }
        HttpUtils.CallCancel();
        SoeTestLog.log("ws-onError", "ws断开 启用Http");
        retry = true;
        saveData.clear();
        this.speechEvalInstance = speechEvalInstance;
        this.context = context;
        this.speechEvalOnlineInstance = speechEvalOnlineInstance;
        client = null;


        HttpUtils.CallCancel();

        SoeTestLog.log("ws-isNetworkAvailable", "" + SoeOkhttpWsClient.isNetworkAvailable(context));

    }

    /**
     * Takes over after a socket failure: the offline evaluator when mixing is enabled, HTTP
     * otherwise. In both cases retry routes later audio away from the socket. The stored
     * startListener is passed on, so the offline start reports to the same caller.
     */
    public void startOffline(Context context, SpeechEval speechEvalInstance, SpeechEvalOnline speechEvalOnlineInstance) {


        if (stopEnd) {
            SoeTestLog.log("ws-startHttp", "已停止");
            return;
        }
        this.context = context;
        this.speechEvalInstance = speechEvalInstance;
        retry = true;


        client = null;
        wsopen = false;


        if (initOralTypeMixed) {
            SoeTestLog.log("ws-onError", "ws断开 启用离线");
            speechEvalInstance.offlineDoStart(startListener);
        } else {
            startHttp(context, speechEvalInstance, speechEvalOnlineInstance);
        }
    }


    void finish() {
    }

    /**
     * Drops pending timers. Setting cancel makes stop() take its early path and makes HTTP
     * failures silent.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        // With no client, only in-flight HTTP calls are cancelled and the cancel flag is left
        // unchanged.
        if (client == null) {
            HttpUtils.CallCancel();
        } else {
            cancel = true;
            client.disconnect();
            wsopen = false;
            HttpUtils.CallCancel();
        }
    }

    /**
     * 2 MiB each. saveData feeds the socket and offSaveData feeds the offline evaluator; when
     * full, each drops its oldest audio.
     */
    private final AudioBuffer saveData = new AudioBuffer(1024 * 1024 * 2);
    private final AudioBuffer offSaveData = new AudioBuffer(1024 * 1024 * 2);

    /**
     * Routes one PCM chunk. With mixing on, audio is copied into offSaveData from the start, so an
     * offline takeover can replay what was captured before the failure. After a fallback the chunk
     * goes only to the offline evaluator. Otherwise it is buffered and streamed once the socket is
     * open and started.
     */
    public void setData(SpeechEval speechService, final byte[] pcmData, boolean saveAudio) {

        if (pcmData.length == 0) {
            return;
        }
        if (saveAudio) {
            speechService.saveAudio(pcmData);
        }
        if (initOralTypeMixed) {
            offSaveData.put(pcmData);
            if (retry) {
                sendOfflinePkt(speechService);//离线单次音频数据上传
            }
        }

        if (retry) {
            return;
        }

        saveData.put(pcmData);

        // Audio arriving before the start is acknowledged stays in saveData and is flushed on the
        // first call after the socket has started.
        if (client == null || !client.isOpen() || !client.isStarted()) {
            return;
        }
        SoeOkhttpWsClient.ReadyStates state = client.getReadyState();
        if (state == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED) {
            return;
        }

        sendPkt(speechService);//在线单次音频数据上传

    }

    /**
     * Feeds only whole 1920-byte chunks: with 5000 bytes buffered, two chunks (3840 bytes) go out
     * and 1160 bytes wait for more data or for stop().
     */
    private void sendOfflinePkt(SpeechEval speechService) {
        byte[] buf = offSaveData.get(1920);
        while (buf != null) {
            speechService.offlineSetData(buf);
            buf = offSaveData.get(1920);
        }
    }

    /**
     * Encodes and sends 1920-byte chunks until fewer than 1920 bytes remain. Frames that encode to
     * nothing are skipped, and the loop stops once the client is no longer open, leaving the
     * chunks not yet taken buffered.
     */
    private void sendPkt(SpeechEval speechService) {
        byte[] buf = saveData.get(1920);
        while (buf != null) {
            byte[] encoded = Opus.encode(buf);
            // 编码结果为空的帧直接跳过
            if (encoded != null && encoded.length != 0) {
                if (client != null && client.isOpen()) {
                    client.sends(encoded);
                } else {
                    break;
                }
            }
            buf = saveData.get(1920);
        }
    }

    /**
     * Set by any result, whether from the socket or from HTTP; it makes later HTTP failures
     * silent.
     */
    private boolean onResultCalled;
    /**
     * Set when an error has been delivered, and also by an HTTP response so that its pending
     * timeout does nothing.
     */
    private boolean onErrorCalled;
    /**
     * Set by timeout runnables; from then on the wrapper and the HTTP callbacks drop everything.
     */
    private boolean timeout;
    private boolean startSent;
    private boolean cancel;

    /**
     * Returns null when no client exists, for example after a fallback or a timeout.
     */
    public SoeOkhttpWsClient.ReadyStates getReadyState() {
        if (client != null) {
            return client.getReadyState();
        }
        return null;
    }

    public void setSendDataAndStop(boolean sendDataAndStop) {
        this.sendDataAndStop = sendDataAndStop;
    }

    /**
     * Form fields for the HTTP upload, mirroring the websocket start message but with format
     * "wav", each value as text, and params as JSON text.
     */
    private static Map<String, String> getBodyInfo(SpeechEval speechService) {
        SpeechEval.Params params = speechService.params;
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("langType", params.getLangType().getValue());
        bodyMap.put("format", "wav");
        bodyMap.put("sampleRate", params.getSampleRate() + "");
        bodyMap.put("realtime", params.isRealtime() + "");
        bodyMap.put("connti", params.getConnti() + "");
        bodyMap.put("clientData", params.getClientData());
        bodyMap.put("mini", params.getMini() + "");
        bodyMap.put("precision", params.getPrecision() + "");
        bodyMap.put("connectTimeout", params.getConnectTimeout() + "");
        bodyMap.put("responseTimeout", params.getResponseTimeout() + "");
        bodyMap.put("looseness", params.getLooseness() + "");
        bodyMap.put("scale", params.getScale() + "");
        bodyMap.put("audioUrl", params.isAudioUrl() + "");
        bodyMap.put("ratio", params.getRatioStr());
        bodyMap.put("userId", params.getUserId());
        bodyMap.put("params", params.getParamsJson().toString());

        return bodyMap;
    }

    /**
     * Builds the same header set the websocket path assembles, read from the stored token and the
     * device's ANDROID_ID.
     */
    private static Map<String, String> getHeaders(Context context, SpeechEval speechService, File file) {
        String token = SpUtils.getString(context, "soe-token-" + speechService.getAppId());
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", "1.6.2.5");
        headers.put("os", "Android " + android.os.Build.VERSION.RELEASE);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        headers.put("deviceId", deviceId);

        return headers;
    }

    /**
     * stopEnd: stop() has started on the websocket path. stopSent: the stop message was sent and
     * the response timer is armed.
     */
    private boolean stopEnd, stopSent;

    /**
     * After a fallback, stop() finishes the offline run or uploads over HTTP. On the websocket
     * path there are four cases: no client or cancelled, socket not open, open but not started,
     * and the normal flush-and-stop. The second and third cases return right after arming a timer,
     * without calling onStopSending or releasing Opus.
     */
    void stop(SpeechEval speechService, boolean save, StopListener stopListener) {
        if (retry) {
            // Offline stop: whole chunks first, then the short remainder, then offlineStop. The
            // WAV file is deleted when save is false.
            if (initOralTypeMixed) {
                sendOfflinePkt(speechService);//离线数据上传
                byte[] remaining = offSaveData.getRemaining();
                if (remaining != null) {
                    speechService.offlineSetData(remaining);//离线数据上传
                }
                speechService.offlineStop();
                offSaveData.clear();
                File file = new File(speechService.getWavPath());
                if (!save && file.exists()) {
                    file.delete();
                }
            } else {
                // Uploads the recorded WAV, with up to five extra attempts on failure.
                stopHttp(speechService, save, 5);
            }
        } else {//WS停止时
            // Set before any branch, so the wrapper now ignores socket errors and a late start
            // event triggers doStop.
            stopEnd = true;
            // Nothing can be sent: the buffered audio is dropped, Opus is released, and the caller
            // is told at once that sending has finished.
            if (client == null || cancel) {//client为空
                saveData.clear();
                Opus.release();
                if (stopListener != null) {
                    stopListener.onStopSending();
                }
                return;
            } else if (!client.isOpen()) {
                SoeTestLog.log("ws-stop", "!client.isOpen()-" + client);
                if (client != null) {
                    try {
                        if (client.isStarted() && !speechService.isCancelCalled()) {
                            saveData.clear();
                            speechService.onErrorOnline(ErrorCodes.errWsConnLost);
                            SoeTestLog.log("ws-errWsConnFail2", ErrorCodes.errWsConnLost + "-" + client);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        System.out.println("发生了 NullPointerException5：" + e.getMessage());
                    }
                }
                int responseTimeout = 2 + speechService.params.getResponseTimeout();
                Runnable timeOutRunnable = () -> {
                    if (onErrorCalled) {
                        return;
                    }
                    handler.removeCallbacksAndMessages(null);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }
                    stopHttp(speechService, save, 5);
                    saveData.clear();
                };

                handler.postDelayed(timeOutRunnable, responseTimeout * 1000L);
                return;

            } else if (!client.isStarted()) {
                SoeTestLog.log("ws-stop", "!client.isStarted()-" + client);
                int responseTimeout = 5 + speechService.params.getResponseTimeout();
                Runnable timeOutRunnable = () -> {
                    if (onErrorCalled) {
                        return;
                    }
                    handler.removeCallbacksAndMessages(null);
                    speechService.onErrorOnline(ErrorCodes.errWsConnFail);
                    SoeTestLog.log("ws-errWsConnFail3", ErrorCodes.errWsConnFail + "-" + client);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }
                    timeout = true;
                    saveData.clear();
                };

                handler.postDelayed(timeOutRunnable, responseTimeout * 1000L);
                return;
            } else {
                // Normal stop: recording stops, whole chunks are flushed, and the short remainder
                // is encoded as one final, shorter frame before the stop message is sent.
                speechService.stopSave();
                sendPkt(speechService);

                byte[] remaining = saveData.getRemaining();
                if (remaining != null) {
                    byte[] encoded = Opus.encode(remaining);
                    if (encoded != null && encoded.length > 0) {
                        if (client != null && client.isOpen()) {
                            client.sends(encoded);//最后一包数据
                        }
                    }

                }
                File file = new File(speechService.getWavPath());
                if (!save && file.exists()) {
                    file.delete();
                }

                SoeTestLog.log("ws-stop", "正常停止-" + client);

                String json = getStopJson();
                try {
                    if (client != null) {
                        client.send(json);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }


                //----------------------延时定时器
                handler.removeCallbacksAndMessages(null);
                // Raised after the old timers are cleared, so the wrapper's onStart will not
                // cancel this timer. The timer waits responseTimeout + 5 seconds (15000 ms for
                // 10); any parsed result or realtime result removes it.
                stopSent = true;
                int responseTimeout = 5 + speechService.params.getResponseTimeout();
                Runnable timeRunnable = () -> {
                    if (onErrorCalled) {
                        return;
                    }
                    handler.removeCallbacksAndMessages(null);
                    speechService.onErrorOnline(ErrorCodes.errResponseTimeout);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }
                    timeout = true;
                    saveData.clear();
                };

                handler.postDelayed(timeRunnable, responseTimeout * 1000L);
            }


        }
        // Reached by the fallback branch and by the normal stop; the early-return branches above
        // either notify the caller themselves or leave it to their timers.
        if (stopListener != null) {
            stopListener.onStopSending();
        }
        Opus.release();
    }

    /**
     * Clears stopEnd so the wrapper forwards errors again, then uploads the WAV file. The upload
     * needs the file on disk; without it the buffer is cleared and no callback fires.
     */
    private void stopHttp(SpeechEval speechService, boolean save, int retryTimes) {
        stopEnd = false;

        speechService.stopSave();
        SoeTestLog.log("ws-stop", "http停止");
        SoeTestLog.log("ws-isNetworkAvailable", "http :" + SoeOkhttpWsClient.isNetworkAvailable(context));
        HttpUtils.CallCancel();
        File file = new File(speechService.getWavPath());
        if (file.exists()) {
            SpeechEval.Params params = speechService.params;

            int time = speechService.params.getResponseTimeout();
            // The HTTP wait is kept between 60 and 120 seconds, else it becomes 60: 30 gives 60,
            // 90 stays 90, 200 gives 60.
            if (time >= 60 && time <= 120) {
                time = time;
            } else {
                time = 60;
            }
            // Fires errResponseTimeout7 unless an error or a response arrived first. It also sets
            // timeout, so a late response is dropped.
            Runnable timeRunnable = () -> {
                if (onErrorCalled) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                speechService.onErrorOnline(ErrorCodes.errResponseTimeout7);
                timeout = true;
                saveData.clear();
                if (!save) {
                    file.delete();
                }
                HttpUtils.CallCancel();

            };
            handler.postDelayed(timeRunnable, time * 1000L);

            requestHttpSpeech(context, params, retryTimes, file, save);
        } else {
            saveData.clear();
            System.out.println("File does not exist.");
            SoeTestLog.log("ws-getWavPath", "文件不存在");
        }
    }

    /**
     * Posts the WAV and form fields to the HTTP endpoint. Failures are retried after a 400 ms
     * sleep on the callback thread until retryTimes reaches 0, so 5 allows up to six attempts. The
     * outcome is delivered through the wrapper listener or onErrorOnline.
     */
    private void requestHttpSpeech(Context context, SpeechEval.Params params, int retryTimes, File file, boolean save) {

        Map<String, String> bodyMap = getBodyInfo(speechEvalInstance);
        Map<String, String> headers = getHeaders(context, speechEvalInstance, file);
        // 调用 postFormAudioFile 方法，并传入 bodyMap 和 headers
        String httpURL = Constants.getHttpUrl(params.getLangType(), params.getMode());
        HttpUtils.postFormAudioFile(httpURL, bodyMap, headers, file, HttpUtils.TEXT, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Failures are ignored after a timeout, a cancel, a result or an already delivered
                // error, so only one outcome reaches the caller.
                if (timeout) {
                    return;
                }
                if (cancel) {
                    return;
                }
                if (onResultCalled) {
                    return;
                }
                if (onErrorCalled) {
                    return;
                }


                SoeTestLog.log("ws-http-IOException", e.toString());

                // Calls aborted by HttpUtils.CallCancel end silently; they are recognised by the
                // exception text.
                if (e.toString().contains("Canceled")) {
                    return;
                }

                if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                    // retry is cleared first because the wrapper's onError returns early while
                    // retry is set; without this the no-network error would be dropped.
                    retry = false;
                    if (!save) {
                        file.delete();
                    }
                    try {
                        speechEvalOnlineInstance.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                    } catch (NullPointerException ignored) {

                    }
                    SoeTestLog.log("ws-http-onError", "13011,无网络连接1");
                    return;
                }


                try {
                    Thread.sleep(400);
                    System.out.println("retryTimes = " + retryTimes);
                    SoeTestLog.log("ws-http-retryTimes", retryTimes + "");
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Another attempt uses the same file and one fewer retry. After the last attempt
                // the network is checked again to choose between the no-internet error and
                // errResponseTimeout8.
                if (retryTimes > 0) {
                    requestHttpSpeech(context, params, retryTimes - 1, file, save);
                } else if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                    retry = false;
                    e.printStackTrace();
                    if (!save) {
                        file.delete();
                    }
                    try {
                        speechEvalOnlineInstance.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                    } catch (NullPointerException ignored) {

                    }
                } else {
                    handler.removeCallbacksAndMessages(null);
                    if (!save) {
                        file.delete();
                    }
                    retry = false;
                    onErrorCalled = true;
                    speechEvalInstance.onErrorOnline(ErrorCodes.errResponseTimeout8);
                }

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (timeout) {
                    return;
                }
                onErrorCalled = true;

                // The body can be read only once, so it is kept as a string for parsing.
                String responseInfo = response.body().string();
                retry = false;
                if (!save) {
                    file.delete();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo);
                    if (jsonObject.has("header")) {
                        String headerJson = jsonObject.getString("header");
                        // The header is read as JSON text and parsed again to reach its fields.
                        JSONObject headerObj = new JSONObject(headerJson);
                        String name = headerObj.getString("name");

                        switch (name) {
                            case "EvaluationStarted":
                                speechEvalOnlineInstance.listener.onStart(headerObj.getString("taskId"));
                                SoeTestLog.log("ws-http-EvaluationStarted", "taskId :" + headerObj.getString("taskId"));
                                break;
                            case "EvaluationResult":
                                SoeTestLog.log("ws-http-Result", "Result :" + client + "===" + jsonObject.toString());
                                // The whole message is passed on; the wrapper extracts "payload"
                                // and clears the pending timers.
                                speechEvalOnlineInstance.listener.onResult(jsonObject.toString());
                                break;
                            case "EvaluationRealtimeResult":
                                speechEvalOnlineInstance.listener.onRealtimeResult(jsonObject.toString());
                                break;
                            case "EvaluationCompleted":
                                speechEvalOnlineInstance.listener.onCompleted();
                                break;
                            case "EvaluationWarning":
                                String statusWarning = headerObj.getString("status");
                                String statusTextWarning = headerObj.getString("statusText");
                                speechEvalOnlineInstance.listener.onWarning(statusWarning, statusTextWarning);
                                break;
                            case "EvaluationError":
                                String statusError = headerObj.getString("status");
                                String statusTextError = headerObj.getString("statusText");
                                try {
                                    speechEvalOnlineInstance.listener.onError(statusError, statusTextError);
                                } catch (NullPointerException ignored) {

                                }
                                SoeTestLog.log("ws-http-Error", statusError + statusTextError);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON is reported as errResponseTimeout8.
                    speechEvalInstance.onErrorOnline(ErrorCodes.errResponseTimeout8);
                }
            }
        });
    }

    private boolean sendDataAndStop;

    /**
     * Reset to "opus_raw" by startWebSocket and sent as the audio format in the start message.
     */
    String format = "opus_raw";

    /**
     * Builds the StartEvaluation message. realtime_full is added only for zh-Hans in SENTENCE,
     * CHAPTER, POEM or RECITE mode and for en-US in SENTENCE or CHAPTER mode.
     */
    String getStartJson(SpeechEval.Params params) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");
            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getValue());
            payload.put("format", format);
            payload.put("sampleRate", params.getSampleRate());
            payload.put("realtime", params.isRealtime());
            payload.put("connti", params.getConnti());
            payload.put("clientData", params.getClientData());
            payload.put("mini", params.getMini());
            payload.put("precision", params.getPrecision());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            payload.put("maxPrefixSilence", params.getMaxPrefixSilence());
            payload.put("maxSuffixSilence", params.getMaxSuffixSilence());
            payload.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs());
            payload.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs());
            payload.put("pauseInterval", params.getPauseInterval());
            payload.put("audioUrl", params.isAudioUrl());
            payload.put("ratio", "");
            payload.put("userId", params.getUserId());
            if (params.getLangType().getValue().equals(SpeechEval.LangType.zhHans.getValue()) && (params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER || params.getMode() == SpeechEval.Mode.POEM || params.getMode() == SpeechEval.Mode.RECITE)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }
            if (params.getLangType().getValue().equals(SpeechEval.LangType.enUS.getValue()) && (params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }
            if (params.getMode() == SpeechEval.Mode.QA || params.getMode() == SpeechEval.Mode.RETELL || params.getMode() == SpeechEval.Mode.TOPIC) {
                // Removes "symbol" from the JSON object held by params itself, so the removal
                // persists for later messages and for the HTTP body.
                params.getParamsJson().remove("symbol");
            }

            payload.put("phonemes", params.getPhonemes());
            payload.put("enable_fluency_dict", params.getEnableFluencyDict());
            payload.put("params", params.getParamsJson());

            jsonObject.put("header", header);
            jsonObject.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // ratio 以数值形式写入
        float ratio = params.getRatio();

        // ratio was written as an empty-string placeholder and is swapped textually for the float,
        // so a ratio of 1.5 yields "ratio":1.5 instead of a quoted value.
        return jsonObject.toString().replace("\"ratio\":\"\"", "\"ratio\":" + ratio);
    }

    /**
     * StopEvaluation carries only a header, with no payload.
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
     * Decided in start(): true only when the language's flag is set, the mode is one of the four
     * supported ones and the model config file exists. It selects the offline path in setData,
     * startOffline and stop.
     */
    private boolean initOralTypeMixed = false;
}
