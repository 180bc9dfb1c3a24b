/*
 * Wraps one OkHttp WebSocket session with the speech evaluation service. The constructor builds
 * the client and the authorised request and starts connecting at once. It registers a listener
 * that parses each JSON text frame and forwards it as a call on SpeechEvalOnline.WsListener.
 * Callers then push JSON text with send and audio bytes with sends, and end the session with
 * disconnect. The fields started, open, readyStates and isClose are read and written both by
 * caller methods and by the listener callbacks, which OkHttp runs on its own threads. Once
 * disconnect or a transport failure sets isClose, later callbacks close the socket instead of
 * reporting, and a failure also hands the evaluation to online.startOffline.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeOkhttpWsClient {
    /**
     * Receives every parsed server event; set once in the constructor.
     */
    private final SpeechEvalOnline.WsListener listener;
    /**
     * True from an EvaluationStarted message until EvaluationCompleted or EvaluationError arrives.
     */
    private boolean started = false;
    WebSocket mWebSocket;
    OkHttpClient mClient;
    /**
     * Static, so every instance shares one value: the taskId of the most recent EvaluationStarted
     * seen by any client overwrites it.
     */
    private static String taskId;
    /**
     * Set true by onOpen when the handshake succeeds while isClose is still false.
     */
    private boolean open = false;

    public void setOpen(boolean open) {
        this.open = open;
    }
    public boolean isOpen() {
        return open;
    }
    /**
     * Moves to OPEN on handshake, CLOSING when the server starts a close, CLOSED when the close
     * completes, and WS_CLOSED on a transport failure.
     */
    private ReadyStates readyStates = ReadyStates.NOT_YET_CONNECTED;
    /**
     * Timing fields written by TimingInterceptor; dnsLookupStartTime2 is in milliseconds so onOpen
     * can subtract it from currentTimeMillis.
     */
    private long dnsLookupStartTime;
    private long dnsLookupStartTime2;
    private long dnsLookupEndTime;
    private Context context;
    private String url;
    private SpeechEval eval;
    private SpeechEvalOnline online;

    public boolean isStarted() {
        return started;
    }

    public ReadyStates getReadyState() {
        return readyStates;
    }

    /**
     * Connecting starts inside the constructor, so there is no separate connect call; callbacks
     * may begin before the caller holds the new instance.
     */
    public SoeOkhttpWsClient(Context context, String url, SpeechEval eval, SpeechEvalOnline.WsListener listener,
                             SpeechEvalOnline online) {
        this.context = context;
        this.url = url;
        this.eval = eval;
        this.online = online;
        // All three timeouts are 15 seconds. Redirects are not followed, so a redirect answer to
        // the upgrade request is not retried at another URL.
        mClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS) // 设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS) // 设置写的超时时间
                .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        this.listener = listener;
        // The token is stored per app id, so app id "a1" reads key "soe-token-a1" and is sent as
        // "Bearer " plus that value.
        String token = SpUtils.getString(context, "soe-token-" + eval.getAppId());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer "+ token)
                .addHeader("sdk", "android")
                .addHeader("version", "1.2.10.9")
                .addHeader("os", "Android "+ android.os.Build.VERSION.RELEASE)
                .addHeader("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .build();
        if (mWebSocket != null) {
            mWebSocket.close(1000, "Closing previous connection");  // 关闭之前的连接
            mWebSocket = null;
        }
        // newWebSocket returns immediately; the listener below is invoked later from OkHttp's
        // threads.
        mWebSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                long dnsLookupEndTime2 = System.currentTimeMillis();
                long dnsLookupTime2 = dnsLookupEndTime2 - dnsLookupStartTime2;
                SoeTestLog.log("ws-握手时间", isClose + "");
                // If disconnect ran while the handshake was in flight, the socket is closed here
                // with normal code 1000 and the session is never marked open.
                if (isClose) {
                    webSocket.close(1000, "close ...");
                    return;
                }
                setOpen(true);
                readyStates = ReadyStates.OPEN;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // Frames without a header object are dropped without any listener call.
                    if (!jsonObject.has("header")) {
                        return;
                    }
                    JSONObject header = jsonObject.getJSONObject("header");
                    String name = header.getString("name");
                    // Dispatches on header.name; names not listed leave all state unchanged, and a
                    // missing name throws JSONException, which is caught below.
                    switch (name) {
                        // Stores the taskId and marks the session started before passing the same
                        // id to onStart.
                        case "EvaluationStarted" :
                            if (isClose) {
                                webSocket.close(1000, "close ...");
                                return;
                            }
                            started = true;
                            taskId = header.getString("taskId");
                            listener.onStart(header.getString("taskId"));
                            SoeTestLog.log("ws-EvaluationStarted", jsonObject.toString() + "-" + mWebSocket);
                            break;
                        case "EvaluationResult" :
                            SoeTestLog.log("ws-Result", "Result :" + jsonObject.toString() + "-" + mWebSocket);
                            if (isClose) {
                                webSocket.close(1000, "close ...");
                                return;
                            }
                            listener.onResult(jsonObject.toString());
                            break;
                        case "EvaluationRealtimeResult" :
                            if (isClose) {
                                webSocket.close(1000, "close ...");
                                return;
                            }
                            listener.onRealtimeResult(jsonObject.toString());
                            break;
                        // Completed and Warning are not checked against isClose, so they still
                        // reach the listener after disconnect.
                        case "EvaluationCompleted" :
                            listener.onCompleted();
                            started = false;
                            break;
                        case "EvaluationWarning" :
                            String warningCode = header.getString("status");
                            String warningMsg = header.getString("statusText");
                            listener.onWarning(warningCode, warningMsg);
                            break;
                        case "EvaluationError" :
                            // status and statusText are read before the isClose check, so if
                            // either is missing the JSONException skips both the close and
                            // onError.
                            String errorCode = header.getString("status");
                            String errorMsg = header.getString("statusText");
                            if (isClose) {
                                webSocket.close(1000, "close ...");
                                return;
                            }
                            listener.onError(errorCode, errorMsg);
                            SoeTestLog.log("ws-EvaluationError", jsonObject.toString() + "-" + mWebSocket);
                            SoeTestLog.log("ws-Error", "Error :" + errorCode + errorMsg + "-" + mWebSocket);
                            SoeTestLog.log("ws-EvaluationError-isNetworkAvailable", isNetworkAvailable(context) + "");
                            started = false;
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + "-" + mWebSocket);
                // Reached after both sides have exchanged close frames.
                readyStates = ReadyStates.CLOSED;
                SoeTestLog.log("ws-onClosed-isNetworkAvailable", isNetworkAvailable(context) + "");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // The server has begun closing; echoing its code and reason through mWebSocket
                // completes the close handshake so onClosed can follow.
                super.onClosing(webSocket, code, reason);
                System.out.println("onClosing = " + code + ", reason = " +"close ...");
                readyStates = ReadyStates.CLOSING;
                if (mWebSocket != null) {
                    mWebSocket.close(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // WS_CLOSED marks a transport failure, as opposed to CLOSED after an orderly
                // close.
                readyStates = ReadyStates.WS_CLOSED;
                SoeTestLog.log("ws-onFailure", "msg:" + t.getMessage() + "-" + mWebSocket);
                SoeTestLog.log("ws-onFailure-isNetworkAvailable", isNetworkAvailable(context) + "");
                t.printStackTrace();
                // isClose is set before the offline switch, so any later callback on this socket
                // closes rather than notifying the listener.
                isClose = true;
                // The evaluation continues offline through SpeechEvalOnline. disconnect then sends
                // a close on a socket that OkHttp has already failed.
                online.startOffline(context, eval, online);
                disconnect();
            }
        });
        // Clears the flag after the connect has been started, so the new client begins in the
        // not-closed state.
        isClose = false;
    }

    /**
     * Set true by disconnect and onFailure; checked by onOpen and by most message cases to stop
     * events after a manual or failed close.
     */
    private boolean isClose;
    /**
     * Starts a normal close with code 1000 and sets isClose. It does nothing when no socket
     * exists, and mWebSocket keeps its reference afterwards.
     */
    public void disconnect() {
        if (mWebSocket == null) {
            return;
        }
        mWebSocket.close(1000, "close ...");
        SoeTestLog.log("ws-send-close", "手动关闭链接"+ mWebSocket);
        isClose = true;
    }

    /**
     * Hands the text frame to OkHttp's outgoing queue; this method does nothing when no socket
     * exists.
     */
    public void send(String message) {
        if (mWebSocket == null) {
            return;
        }
        SoeTestLog.log("ws-send-message", message + "-" + mWebSocket);
        try {
            mWebSocket.send(message);
        } catch (NullPointerException e) {
            System.out.println("发生了7 NullPointerException：" + e.getMessage());
        }
    }
    /**
     * Sends audio as one binary frame built by ByteString.of from the given array.
     */
    public void sends(byte[] message) {
        if (mWebSocket == null) {
            SoeTestLog.log("ws-send-byte", "WebSocket == null");
            return;
        }
        SoeTestLog.log("ws-send-音频byte", message.length + "-" + mWebSocket);
        try {
            mWebSocket.send(ByteString.of(message));
        } catch (NullPointerException e) {
            System.out.println("发生了6 NullPointerException：" + e.getMessage());
        }
    }

    /**
     * Handles events the same way as the listener built in the constructor. Its onOpen checks
     * isClose before setting open and logs the handshake time in milliseconds.
     */
    private class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Closes a handshake that finished after disconnect, leaving open and readyStates
            // unchanged.
            if (isClose) {
                webSocket.close(1000, "close ...");
                return;
            }
            setOpen(true);
            long dnsLookupEndTime2 = System.currentTimeMillis();
            long dnsLookupTime2 = dnsLookupEndTime2 - dnsLookupStartTime2;
            SoeTestLog.log("ws-握手时间", dnsLookupTime2 + " ms" + "-" + mWebSocket);
            readyStates = ReadyStates.OPEN;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (!jsonObject.has("header")) {
                    return;
                }
                JSONObject header = jsonObject.getJSONObject("header");
                String name = header.getString("name");
                switch (name) {
                    // Same dispatch as the constructor's listener: header.name selects the event,
                    // and isClose stops Started, Result, RealtimeResult and Error from reaching
                    // the listener.
                    case "EvaluationStarted" :
                        if (isClose) {
                            webSocket.close(1000, "close ...");
                            return;
                        }
                        started = true;
                        taskId = header.getString("taskId");
                        listener.onStart(header.getString("taskId"));
                        SoeTestLog.log("ws-EvaluationStarted", jsonObject.toString() + "-" + mWebSocket);
                        break;
                    case "EvaluationResult" :
                        SoeTestLog.log("ws-Result", "Result :" + jsonObject.toString() + "-" + mWebSocket);
                        if (isClose) {
                            webSocket.close(1000, "close ...");
                            return;
                        }
                        listener.onResult(jsonObject.toString());
                        break;
                    case "EvaluationRealtimeResult" :
                        if (isClose) {
                            webSocket.close(1000, "close ...");
                            return;
                        }
                        listener.onRealtimeResult(jsonObject.toString());
                        break;
                    case "EvaluationCompleted" :
                        listener.onCompleted();
                        started = false;
                        break;
                    case "EvaluationWarning" :
                        String warningCode = header.getString("status");
                        String warningMsg = header.getString("statusText");
                        listener.onWarning(warningCode, warningMsg);
                        break;
                    case "EvaluationError" :
                        String errorCode = header.getString("status");
                        String errorMsg = header.getString("statusText");
                        if (isClose) {
                            webSocket.close(1000, "close ...");
                            return;
                        }
                        listener.onError(errorCode, errorMsg);
                        SoeTestLog.log("ws-EvaluationError", jsonObject.toString() + "-" + mWebSocket);
                        SoeTestLog.log("ws-Error", "Error :" + errorCode + errorMsg + "-" + mWebSocket);
                        SoeTestLog.log("ws-EvaluationError-isNetworkAvailable", isNetworkAvailable(context) + "");
                        started = false;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + "-" + mWebSocket);
            readyStates = ReadyStates.CLOSED;
            SoeTestLog.log("ws-onClosed-isNetworkAvailable", isNetworkAvailable(context) + "");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            System.out.println("onClosing = " + code + ", reason = " +"close ...");
            // The server began the close; echoing the code through mWebSocket completes it.
            readyStates = ReadyStates.CLOSING;
            if (mWebSocket != null) {
                mWebSocket.close(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            readyStates = ReadyStates.WS_CLOSED;
            SoeTestLog.log("ws-onFailure", "msg:" + t.getMessage() + "-" + mWebSocket);
            SoeTestLog.log("ws-onFailure-isNetworkAvailable", isNetworkAvailable(context) + "");
            t.printStackTrace();
            // Set before startOffline, so any later callback closes instead of reporting.
            isClose = true;
            online.startOffline(context, eval, online);
            disconnect();
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network reports
     * connected. The shown callers use the result only in log lines.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * 枚举连接状态
     * <p>
     * 当前未连接{@code NOT_YET_CONNECTED}
     * </p>
     * <p>
     * 连接已打开{@code OPEN}
     * </p>
     * <p>
     * 正在关闭连接{@code CLOSING}
     * </p>
     * <p>
     * 连接已关闭{@code CLOSED}
     * </p>
     * <p>
     * 连接已关闭{@code WS_CLOSED}
     * </p>
     */
    public enum ReadyStates {
        /**
         * 当前未连接
         */
        NOT_YET_CONNECTED,
        /**
         * 连接已打开
         */
        OPEN,
        /**
         * 正在关闭连接
         */
        CLOSING,
        /**
         *连接已关闭或者没有被打开
         */
        CLOSED,
        /**
         * 连接已关闭
         */
        WS_CLOSED
    }
    /**
     * Meant to be installed on an OkHttpClient: it records the start time in two clocks and logs
     * how long chain.proceed took. For example, 42,000,000 ns divided by 1,000,000 gives 42 ms.
     */
    class TimingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            dnsLookupStartTime = System.nanoTime();
            // Millisecond copy of the start time, read by onOpen to compute the handshake
            // duration.
            dnsLookupStartTime2 = System.currentTimeMillis();
            Response response = chain.proceed(request);
            dnsLookupEndTime = System.nanoTime();
            long dnsLookupTime = (dnsLookupEndTime - dnsLookupStartTime) / 1000000;
            SoeTestLog.log("ws-DNSLookupTime", dnsLookupTime + " ms");
            return response;
        }

    }
}
