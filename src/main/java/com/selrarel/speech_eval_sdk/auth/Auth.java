/*
 * Obtains an access token for the speech evaluation service and caches the server's reply in
 * shared preferences so it can be reused while it stays valid. getToken sorts the cached reply by
 * its expireTime into one of three cases: it returns the cached token, requests a new one, or
 * returns the cached token and then refreshes it when fewer than three days remain.
 * requestNewToken first checks the credentials, the internet permission and connectivity. It then
 * signs the appId and the current second with HMAC-SHA1, posts the request and, on success, stores
 * the reply under the appId key and under any language key the token names. An expiry check needs
 * both the appId entry and the language entry, so a missing language entry forces a new request.
 * The static updateToken methods wrap getToken for callers that hold an UpdateTokenListener.
 */
package com.selrarel.speech_eval_sdk.auth;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.Constants;
import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.HttpUtils;
import com.selrarel.speech_eval_sdk.SpUtils;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the credentials and language tag for token lookups; updateToken creates a fresh instance
 * for each call.
 */
public class Auth {

    private final String appId;

    private final String appSecret;
    /**
     * Selects the language-keyed cache entry, "soe-token-json-" plus this value, that
     * isTokenExpired requires before it treats the cache as usable.
     */
    private final String LangType;

    /**
     * Only used to read the i18n value placed in the token request body.
     */
    private final SpeechEval eval;

    public Auth(SpeechEval eval, String appId, String appSecret, String langtype) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.LangType = langtype;

        this.eval = eval;
    }

    public interface Callback {
        /**
         * startWs is true for a cached token and for a token fetched because the cache had
         * expired, and false for a token from the background refresh of a soon-to-expire cache.
         */
        void onGetToken(String responseJson, String token, boolean startWs);

        void onError(String errorCode, String msg);
    }

    /**
     * 预先更新token，更新成功后会自动缓存到本地
     */
    public static void updateToken(Context context, SpeechEval eval, String appId, String appSecret, String langtype, final UpdateTokenListener callback) {
        // Passes forceUpdate as true, so this overload always goes to the server and ignores any
        // valid cache.
        updateToken(context, eval, appId, appSecret, langtype, true, callback);
    }

    /**
     * 预先更新token，更新成功后会自动缓存到本地
     */
    public static void updateToken(Context context, SpeechEval eval, String appId, String appSecret, String langtype, boolean forceUpdate, final UpdateTokenListener callback) {
        // The listener gets the reply JSON and the startWs flag but not the bare token; a null
        // listener simply drops both results and errors.
        Auth auth = new Auth(eval, appId, appSecret, langtype);
        auth.getToken(context, forceUpdate, new Callback() {
            @Override
            public void onGetToken(String responseJson, String token, boolean startWs) {
                if (callback == null) {
                    return;
                }
                callback.onResult(responseJson, startWs);
            }

            @Override
            public void onError(String errorCode, String msg) {
                if (callback == null) {
                    return;
                }
                callback.onError(errorCode, msg);
            }
        });
    }

    /**
     * 获取token的过期时间戳
     *
     * @param context 上下文
     * @return token 过期的时间戳
     */
    public long getTokenExpireTime(Context context) {
        // Reads only the reply cached under the appId key and returns 0 when nothing is cached or
        // the JSON lacks data.expireTime; the value is in the server's unit, which isTokenExpired
        // compares against whole seconds.
        String json = SpUtils.getString(context, "soe-token-json-" + appId);
        long expireTime = 0;
        if (json != null && !json.trim().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject data = jsonObject.getJSONObject("data");
                expireTime = data.getLong("expireTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return expireTime;
    }

    private boolean empty(String t) {
        return t == null || t.trim().length() == 0;
    }

    /**
     * retryTimes works as follows: a positive value counts the retries left, 0 reports
     * errTokenTimeout on the next failure, and -1 marks the background refresh. getToken passes 2,
     * so the request is attempted 2, 1 and 0 retries later, which makes three attempts with a
     * 3-second wait after each failure.
     */
    private void requestNewToken(Context context, String appId, String appSecret, String langType, int retryTimes, final OnGetToken callback) {
        // Each precondition fails fast through the callback, before any network call is made.
        if (empty(appId) || empty(appSecret)) {
            ErrorCodes.ErrorCode err = ErrorCodes.errOnlineParamAbsent;
            callback.onError(err.getCode(), err.getMsg()+":appId/appSecret不能为空");
            return;
        }
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode err = ErrorCodes.errLackInternetPermission;
            callback.onError(err.getCode(), err.getMsg());
            return;
        }
        if (!HttpUtils.isConnectedToInternet(context)) {
            ErrorCodes.ErrorCode err = ErrorCodes.errNoInternetConnection;
            callback.onError(err.getCode(), err.getMsg());
            return;
        }
        // The same timestamp goes into both the signature and the body, so the server can
        // recompute the signature from the body.
        long timestamp = System.currentTimeMillis() / 1000; // 精度：秒
        String sign = getSignature(appId, timestamp, appSecret);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdk","android");
            jsonObject.put("timestamp",timestamp);
            jsonObject.put("signature",sign);
            jsonObject.put("i18n",eval.getI18n());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The appId is appended to the token URL as a path segment, and the JSON body carries
            // the sdk, timestamp, signature and i18n fields.
            HttpUtils.postJson(Constants.getTokenUrl() + "/" + appId, jsonObject.toString(), null, new okhttp3.Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (retryTimes > 0) {
                        requestNewToken(context, appId, appSecret, langType, retryTimes - 1, callback);
                    } else if (retryTimes == -1) {
                        int retry = retryTimes;
                        if (isTokenExpired(context) == ExpireType.EXPIRED) {
                            retry = 2;
                        }
                        requestNewToken(context, appId, appSecret, langType, retry, callback);
                    } else {
                        ErrorCodes.ErrorCode err = ErrorCodes.errTokenTimeout;
                        callback.onError(err.getCode(), err.getMsg());
                    }
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    Rsp rsp = new Rsp();
                    // An OkHttp response body can be read only once, so the text is kept in resp
                    // for parsing and caching.
                    String resp = response.body().string();
                            /*
                                {
                                    "status": "00000",
                                    "message": "返回正常！",
                                    "data": {
                                        "appId": "your-app-id",
                                        "token": "your-token"
                                        "expireTime": 1623403899,
                                        "currentTime": 1623317499
                                    }
                                } */
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("message");
                        rsp.setStatus(status);
                        rsp.setMessage(msg);
                        Rsp.DataBean dataBean = new Rsp.DataBean();
                        // has and isNull rule out a missing or JSON-null data field, and the
                        // toString check guards against a value that prints as "null".
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            Object data = jsonObject.get("data");//data可能为JSONObject.NULL
                            if (!data.toString().equals("null")) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                dataBean.setAppId(dataJson.getString("appId"));
                                dataBean.setToken(dataJson.getString("token"));
                                dataBean.setExpireTime(dataJson.getInt("expireTime"));
                                dataBean.setCurrentTime(dataJson.getInt("currentTime"));

                            }
                            rsp.setData(dataBean);

                            // The token is split on dots, and its second segment is Base64-decoded
                            // and searched for each language tag; a match stores a copy of the
                            // reply under that language key, which isTokenExpired requires later.
                            // One reply can land under both keys.
                            String[] segments = dataBean.getToken().split("\\.");
                            byte[] decodedBytes = Base64.decode(segments[1], Base64.DEFAULT);
                            String decodedString = new String(decodedBytes);
                            if (decodedString.contains("en-US")){
                                SpUtils.save(context, "soe-token-json-en-US", resp);
                            }
                            if (decodedString.contains("zh-cmn-Hans-CN")){
                                SpUtils.save(context, "soe-token-json-zh-cmn-Hans-CN", resp);
                            }
                            // The bare token is stored under a separate appId key alongside the
                            // full reply cached on success.
                            SpUtils.save(context, "soe-token-" + appId, dataBean.getToken());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An unknown error status keeps the server's message. A body without a status
                    // is reported as a network error. Only a success reply is cached.
                    if (!"00000".equals(rsp.getStatus())) {
                        if (rsp.getStatus() != null) {
                            switch (rsp.getStatus()) {
                                case "11014":
                                    rsp.setMessage(ErrorCodes.errTokenError.getMsg());
                                    break;
                                case "11013":
                                    rsp.setMessage(ErrorCodes.errTokenAppIdError.getMsg());
                                    break;
                                case "11012":
                                    rsp.setMessage(ErrorCodes.errTokenAppIdDisabled.getMsg());
                                    break;
                                case "11015":
                                    rsp.setMessage(ErrorCodes.errTokenInvalidTime.getMsg());
                                    break;
                                case "11011":
                                    rsp.setMessage(ErrorCodes.errTokenSignature.getMsg());
                                    break;
                            }
                            callback.onError(rsp.getStatus(), rsp.getMessage());
                        } else {
                            callback.onError(ErrorCodes.errNetwork.getCode(), ErrorCodes.errNetwork.getMsg());
                        }
                    } else {
                        // The full reply under the appId key is what getTokenExpireTime,
                        // isTokenExpired and getCacheToken read back.
                        SpUtils.save(context, "soe-token-json-" + appId, resp);
                        callback.onGetToken(resp, rsp.getData().getToken());
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ABOUT_TO_EXPIRE makes getToken deliver the cached token and also start a background refresh.
     */
    enum ExpireType {
        UNEXPIRED,     // 有效期内
        EXPIRED,       // 已过期
        ABOUT_TO_EXPIRE  // 3天内将过期
    }

    /**
     * An internal callback without the startWs flag; getToken adds the flag per case before
     * forwarding.
     */
    private interface OnGetToken {
        void onGetToken(String responseJson, String token);

        void onError(String errorCode, String msg);
    }

    public interface UpdateTokenListener {
        /**
         * The request argument receives the startWs value from Callback.
         */
        void onResult(String resultJson, boolean request);

        void onError(String code, String msg);
    }

    /**
     * Returns EXPIRED unless both the appId entry and the language entry are non-blank, but reads
     * expireTime only from the appId entry. Example with expireTime 1000000: the threshold is
     * 1000000 - 259200 = 740800, so a current time of 900000 gives ABOUT_TO_EXPIRE and 700000
     * gives UNEXPIRED.
     */
    private ExpireType isTokenExpired(Context context) {
        String tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
        String TypetokenJson = SpUtils.getString(context, "soe-token-json-" + LangType);

        if (tokenJson != null && !tokenJson.trim().isEmpty()) {
            if (TypetokenJson != null && !TypetokenJson.trim().isEmpty()){
                long currentTime = System.currentTimeMillis() / 1000;
                try {
                    JSONObject jsonObject = new JSONObject(tokenJson);
                    JSONObject data = jsonObject.getJSONObject("data");
                    long expireTime = data.getLong("expireTime");
                    if (currentTime >= expireTime) {//已过期
                        return ExpireType.EXPIRED;
                    } else if (currentTime >= expireTime - 3 * 24 * 60 * 60) {//3天内将过期
                        return ExpireType.ABOUT_TO_EXPIRE;
                    } else {//有效期内
                        return ExpireType.UNEXPIRED;
                    }
                } catch (JSONException e) {
                    // A cache entry that cannot be parsed is treated as expired, so getToken
                    // requests a fresh token.
                    return ExpireType.EXPIRED;
                }
            }
        }
        return ExpireType.EXPIRED;
    }

    private String getSignature(String appId, long timeStamp, String appSecret) {

        // The signed text is "appId=<appId>&timestamp=<seconds>", and appSecret is the HMAC-SHA1
        // key.
        String plaintext = "appId=" + appId + "&timestamp=" + timeStamp;

        // An HMAC-SHA1 result is 20 bytes, which encodes to 28 Base64 characters; Base64.DEFAULT
        // appends a newline, and trim removes it before the signature is sent.
        byte[] signArr = HmacSha1Signature.calculateRFC2104HMAC(plaintext, appSecret);
        return Base64.encodeToString(signArr, Base64.DEFAULT).trim();
    }

    public void getToken(final Context context, boolean forceUpdate, final Callback callback) {
        // Without a callback there is nowhere to deliver a result, so the method logs and does
        // nothing.
        if (callback == null) {
            System.err.println("请传入callback.");
            return;
        }
        ExpireType tokenExpired = isTokenExpired(context);
        // forceUpdate overrides the cache check, but isTokenExpired has already run.
        if (forceUpdate) {
            tokenExpired = ExpireType.EXPIRED;
        }
        switch (tokenExpired) {
            case UNEXPIRED:                 // 有效期内
                getCacheToken(context, appId, callback);
                break;
            case EXPIRED:                   // 已过期
                requestNewToken(context, appId, appSecret, LangType, 2, new OnGetToken() {
                    @Override
                    public void onGetToken(String responseJson, String token) {
                        callback.onGetToken(responseJson, token, true);
                    }

                    @Override
                    public void onError(String errorCode, String msg) {
                        callback.onError(errorCode, msg);
                    }
                });
                break;
            // The caller's callback can fire twice here: first with the cached token and startWs
            // true, then with the refreshed reply and startWs false. Errors from the refresh are
            // not passed to the caller.
            case ABOUT_TO_EXPIRE:           // 3天内将过期，先返回缓存token再后台刷新
                getCacheToken(context, appId, callback);

                requestNewToken(context, appId, appSecret, LangType, -1, new OnGetToken() {
                    @Override
                    public void onGetToken(String responseJson, String token) {
                        callback.onGetToken(responseJson, token, false);
                    }

                    @Override
                    public void onError(String errorCode, String msg) {

                    }
                });
                break;
        }
    }

    /**
     * Delivers the appId-keyed cached reply and its token with startWs true. When the entry is
     * blank or cannot be parsed, the callback is not called at all.
     */
    private void getCacheToken(Context context, String appId, Callback callback) {
        String json = SpUtils.getString(context, "soe-token-json-" + appId);
        if (json == null||empty(json)) {
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject data = jsonObject.getJSONObject("data");
                String token = data.getString("token");
                callback.onGetToken(json, token, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
