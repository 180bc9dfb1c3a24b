/*
 * Handles licensing for the SDK. check runs a native verification of an auth code and maps its
 * error_code to an SDK error; when the answer is invalid machine or invalid time it fetches a
 * fresh auth code through speechEval.onlineAuth and checks again. onlineAuth builds a signed
 * activation request from the appId, a timestamp and the native device id, posts it, and reports
 * the auth code or an error through Listener, mirroring the raw response and every error to an
 * optional RenewalListener. createToken wraps the token flow of Auth and forwards its outcome to
 * the same Listener.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认实现的联网授权方式.
 */
public class SpeechEvalAuth {

    static ErrorCodes.ErrorCode check(SpeechEval speechEval, Context context, String appKey, String appSecret, String authCode, CheckListener checkListener){
        // The raw native JSON goes to checkListener before any interpretation, so the listener
        // sees it even when the check fails.
        String json = doCheck(context, authCode);
        if(checkListener != null){
            checkListener.onGetResult(json);
        }

        // error_code 0 returns success at once without notifying speechEval.
        int errorCode = JSONUtils.getInt(json, "error_code");
        if(errorCode == 0){
            return ErrorCodes.success;
        }

        ErrorCodes.ErrorCode errorCodeResult;
        String message = JSONUtils.getString(json, "message");
        switch (errorCode){
            case -32767:
                errorCodeResult = ErrorCodes.errInternalCheckOutJsonSize;
                break;
            case -11002:
                errorCodeResult = ErrorCodes.errInternalCheckParamAbsent;
                break;
            // Native codes -40001 and -40006 yield success as the return value.
            case -40001:
            case -40006:
                errorCodeResult = ErrorCodes.success;
                break;
            case -40010:
                errorCodeResult = ErrorCodes.errInvalidMachine;
                break;
            case -40005:
                errorCodeResult = ErrorCodes.errInvalidTime;
                break;
            // Unlisted codes become a new error carrying the native code and message.
            default:
                errorCodeResult = ErrorCodes.newError(errorCode, message);
        }

        // 仅下面两种错误码特殊处理，需要联网重新认证
        if(!errorCodeResult.equals(ErrorCodes.errInvalidMachine) && !errorCodeResult.equals(ErrorCodes.errInvalidTime)) {
            // Every result other than invalid machine or invalid time is reported to speechEval
            // under the tag huiyan_check and returned.
            speechEval.onErrorOffline(errorCodeResult, "huiyan_check", errorCode, message);
            return errorCodeResult;
        }

        // 否则联网更新然后本地认证
        SpeechEval.OnlineAuthResult OnlineAuthResult = speechEval.onlineAuth(appKey, appSecret, false, false, null);
        return check(speechEval, context, appKey, appSecret, OnlineAuthResult.getAuthCode(), checkListener);
    }

    static void createToken(Context context, SpeechEval speechEval, String appKey, String appSecret, String langtype, Listener listener){
        // Only the token reaches onAuth; the appId and isToken values from the callback are not
        // forwarded.
        new Auth(speechEval, appKey, appSecret, langtype).getToken(context, false, new Auth.Callback() {
            @Override
            public void onGetToken(String appId, String token, boolean isToken) {
                listener.onAuth(token);
            }

            @Override
            public void onError(String code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    static void onlineAuth(Context context, String i18n, String appId, String appSecret, String userId, String[] languages, boolean isRenewal, Listener listener, RenewalListener renewalListener) {
        // A null context or listener throws, while a blank appId or empty languages is reported
        // through the listeners instead. languages is only checked for emptiness and is not put
        // into the request.
        if(context == null){
            throw new IllegalArgumentException("context不能为null");
        }
        if(listener == null){
            throw new IllegalArgumentException("listener不能为空");
        }
        // A whitespace-only appId counts as empty.
        if(appId == null || appId.trim().length() == 0){
            ErrorCodes.ErrorCode err = ErrorCodes.newError(ErrorCodes.errOnlineAuthParams.getCode(), ErrorCodes.errOnlineAuthParams.getMsg()+":appKey不能为空");
            listener.onError(err.getCode(), err.getMsg());
            if(renewalListener != null)
                renewalListener.onError(err.getCode(), err.getMsg());
            return;
        }
        if(languages == null || languages.length == 0){
            ErrorCodes.ErrorCode err = ErrorCodes.newError(ErrorCodes.errOnlineAuthParams.getCode(), ErrorCodes.errOnlineAuthParams.getMsg()+":languages不能为空");
            listener.onError(err.getCode(), err.getMsg());
            if(renewalListener != null)
                renewalListener.onError(err.getCode(), err.getMsg());
            return;
        }

        JSONObject content = new JSONObject();
        try {
            // The timestamp is in seconds and goes into both the signature and the body, so both
            // carry this same value.
            long timestamp = System.currentTimeMillis() / 1000;
            String machineCode = getAndroidId(context);
            content.put("machineCode", machineCode);
            content.put("signature", getSignature(appId, appSecret, timestamp, machineCode));
            content.put("appId", appId);
            content.put("timestamp", timestamp);
            content.put("userId", userId);
            content.put("isRenewal", isRenewal);
            content.put("i18n", i18n);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Permission is checked before connectivity; either failure reports to both listeners and
        // skips the network call.
        if(!HttpUtils.hasInternetPermission(context)){
            ErrorCodes.ErrorCode err = ErrorCodes.errLackInternetPermission;
            listener.onError(err.getCode(), err.getMsg());
            if(renewalListener != null)
                renewalListener.onError(err.getCode(), err.getMsg());
            return;
        }

        if(!HttpUtils.isConnectedToInternet(context)){
            ErrorCodes.ErrorCode err = ErrorCodes.errNoInternetConnection;
            listener.onError(err.getCode(), err.getMsg());
            if(renewalListener != null)
                renewalListener.onError(err.getCode(), err.getMsg());
            return;
        }

        HttpUtils.postJson(Constants.getActivateUrl(), content.toString(), null, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                ErrorCodes.ErrorCode err = ErrorCodes.errNetwork;
                // An IOException whose message contains "failed to connect to" is reported as no
                // internet connection, any other failure as a generic network error; the raw
                // exception message goes only to logErrorMsg.
                if(e.getMessage() != null && e.getMessage().contains("failed to connect to")){
                    err = ErrorCodes.errNoInternetConnection;
                }
                listener.onError(err.getCode(), err.getMsg());
                if (renewalListener != null) {
                    renewalListener.onError(err.getCode(), err.getMsg());
                }

                listener.logErrorMsg(err.getCode(), e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String str = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // renewalListener receives the raw body for any parseable response, before the
                    // status is examined, on success and failure alike.
                    if(renewalListener != null){
                        renewalListener.onResult(str);
                    }

                    String status = jsonObject.getString("status");
                    // Status "00000" means success, and the authCode inside data is handed to
                    // onAuth.
                    if("00000".equals(status)){
                        JSONObject data = jsonObject.getJSONObject("data");
                        String authCode = data.getString("authCode");
                        listener.onAuth(authCode);
                    }else {
                        String msg = jsonObject.getString("message");
                        // Known statuses swap the server message for the SDK's own message while
                        // keeping the server status, except 12199, which also replaces the status
                        // with the invalid time code. Unknown statuses pass the server's status
                        // and message through.
                        switch (status){
                            case "12194":
                                msg = ErrorCodes.errNoRemaining.getMsg();
                                break;
                            case "12191":
                                msg = ErrorCodes.errAppIdUnusable.getMsg();
                                break;
                            case "12192":  // APP表示不存在
                                msg = ErrorCodes.errAppIdNotExist.getMsg();
                                break;
                            case "12193": // key错误
                                msg = ErrorCodes.errInvalidAppSecret.getMsg();
                                break;
                            case "12198":
                                msg = ErrorCodes.errOnlineAuthOthers.getMsg();
                                break;
                            case "12199": // 本地时间不正确
                                status = ErrorCodes.errInvalidTime.getCode();
                                msg = ErrorCodes.errInvalidTime.getMsg();
                                break;
                        }
                        listener.onError(status, msg);
                        if (renewalListener != null) {
                            renewalListener.onError(status, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * HMAC-SHA1 of the query-style string keyed by appSecret, Base64 encoded; trim drops the line
     * break that Base64.DEFAULT appends.
     */
    private static String getSignature(String appKey, String appSecret, long timestamp, String machineCode){
        // With appId "a", timestamp 100 and machineCode "m" this gives
        // "appId=a&timestamp=100&machineCode=m".
        String encryptText = "appId=" + appKey + "&timestamp=" + timestamp + "&machineCode=" + machineCode;
        byte[] bytes = HmacSha1Signature.calculateRFC2104HMAC(encryptText, appSecret);
        return Base64.encodeToString(bytes, android.util.Base64.DEFAULT).trim();
    }

    /**
     * Native device id, used as machineCode for activation and as deviceId in offline results.
     */
    static native String getAndroidId(Context context);
    /**
     * Native check of authCode whose JSON is read for error_code and message.
     */
    private static native String doCheck(Context context, String authCode);

    /**
     * onAuth gets the activation authCode from onlineAuth but the token from createToken;
     * logErrorMsg is called only on transport failures, after onError.
     */
    interface Listener{
        void onAuth(String code);
        void onError(String code, String msg);
        void logErrorMsg(String code, String msg);
    }

    /**
     * onResult receives the raw activation response body; onError mirrors each error that
     * onlineAuth gives to Listener.onError.
     */
    public interface RenewalListener{
        void onResult(String result);
        void onError(String code, String msg);
    }

    public interface CheckListener{
        void onGetResult(String json);
    }

    /**
     * Appends json plus a newline to output.json in the app's external files directory, creating
     * the file if absent; the stream is flushed and closed in finally.
     */
    private static void saveJson(Context context, String json){
        File externalFilesDir = context.getExternalFilesDir(null);
        File file = new File(externalFilesDir, "output.json");

        FileOutputStream fos = null;
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            fos.write((json+"\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(fos != null){
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
