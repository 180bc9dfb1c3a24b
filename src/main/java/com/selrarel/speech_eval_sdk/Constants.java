/*
 * Builds every service URL by plain concatenation onto the server base, which is read from
 * SpeechEval.Params on each call, so a changed base applies to the next URL built.
 */
package com.selrarel.speech_eval_sdk;

/**
 * Service URLs. All are built on SpeechEval.Params.getServerAPI() (e.g. "http://127.0.0.1:8080"),
 * which the app sets with SpeechEval.setServerAPI before createInstance.
 */
public class Constants {

    private static String base() {
        return SpeechEval.Params.getServerAPI();
    }

    // 签名获取token，调用方再拼接 "/" + appId
    public static String getTokenUrl() {
        return base() + "/auth/token";
    }

    // 离线授权激活
    public static String getActivateUrl() {
        return base() + "/auth/activate";
    }

    // 错误日志上传
    public static String getUploadUrl() {
        return base() + "/log/upload";
    }

    // ws调试日志上传
    public static String getSaveUrl() {
        return base() + "/log/save";
    }

    /**
     * http -> ws, https -> wss. Example: "http://127.0.0.1:8080" with enUS and SENTENCE gives
     * "ws://127.0.0.1:8080/eval/ws/en-US/sentence". A null mode gives the segment "null".
     */
    public static String getWsUrl(SpeechEval.LangType langType, SpeechEval.Mode mode) {
        return base().replaceFirst("^http", "ws") + "/eval/ws/" + langType + "/" + mode;
    }

    // 整个文件上传评测，例如 ".../eval/http/en-US/sentence"
    public static String getHttpUrl(SpeechEval.LangType langType, SpeechEval.Mode mode) {
        // The path segments are the toString of langType and mode.
        return base() + "/eval/http/" + langType + "/" + mode;
    }
}
