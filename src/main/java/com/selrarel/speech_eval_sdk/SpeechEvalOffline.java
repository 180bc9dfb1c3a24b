/*
 * Offline speech evaluation that hands each session call to a single JNIImpl, turning the
 * SpeechEval.LangType enum into its string value before the native call wherever the enum is
 * taken. convertResult then post-processes a native JSON result. It attaches connection metadata,
 * the request settings read from SpeechEval.Params, a task id and a timestamp to the inner
 * "result" object, and returns that object as a string. The JNIImpl created in the constructor is
 * the only state, and every method on one instance shares it.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class SpeechEvalOffline {

    /**
     * The one native bridge for this instance; every session method below delegates to it, so all
     * calls reach the same JNIImpl.
     */
    private final JNIImpl jni;

    SpeechEvalOffline() {
        jni = new JNIImpl();
    }

    /**
     * Unlike the other methods, the language arrives here already as a String and is passed on
     * unchanged; the native init's string result is returned as is.
     */
    String init(SpeechEval speechEval, Context context, String dir, String langType, int sampleRate, String authCode) {
        return jni.initModelSession(context, speechEval, dir, langType, sampleRate, authCode);
    }

    /**
     * Every option is forwarded in the same order to the native start, with langType as the only
     * value converted; the returned string comes straight from the native side.
     */
    String start(
            SpeechEval speechEval,
            Context context,
            String authCode,
            SpeechEval.LangType langType,
            SpeechEval.Mode mode,
            int looseness,
            int scale,
            int sampleRate,
            String text,
            String ratio,
            boolean saveAudio,
            JNIImpl.StartListener startListener,
            boolean realtime,
            int maxPrefixSilence,
            int maxSuffixSilence,
            int connti,
            int maxPrefixSilenceMs,
            int maxSuffixSilenceMs,
            String precision,
            int pauseInterval
    ) {
        // The native side takes the language as the enum's string value, not the enum itself.
        String lang = langType.getValue();
        return jni.start(
                speechEval, context, authCode, lang, mode, looseness, scale, sampleRate, text, ratio,
                saveAudio, startListener, realtime, maxPrefixSilence, maxSuffixSilence, connti,
                maxPrefixSilenceMs, maxSuffixSilenceMs, precision, pauseInterval
        );
    }

    /**
     * Hands one chunk of audio bytes to the native side and returns its string result, which is
     * not inspected here.
     */
    String setData(SpeechEval speechEval, byte[] data, SpeechEval.LangType langType, int sampleRate, SpeechEval.Mode mode, boolean saveAudio, JNIImpl.SetDataListener setDataListener) {
        String lang = langType.getValue();
        return jni.doSetData(speechEval, data, lang, sampleRate, mode, saveAudio, setDataListener);
    }

    /**
     * Returns nothing; any outcome of stopping can only reach the caller through stopListener.
     */
    void stop(SpeechEval speechEval, boolean saveAudio, SpeechEval.LangType langType, int sampleRate, JNIImpl.StopListener stopListener) {
        String lang = langType.getValue();
        jni.stop(speechEval, saveAudio, lang, sampleRate, stopListener);
    }

    /**
     * Ends the native session for one language and sample rate, while finishAll below takes only
     * the SpeechEval instance.
     */
    void finish(SpeechEval speechEval, SpeechEval.LangType langType, int sampleRate) {
        String lang = langType.getValue();
        jni.doFinish(speechEval, lang, sampleRate);
    }

    void finishAll(SpeechEval speechEval) {
        jni.doFinishAll(speechEval);
    }

    /**
     * Wraps the native JSON with connection and request metadata built from params. Any JSON
     * failure returns nativeResult unchanged.
     */
    String convertResult(Context context, String taskId, String nativeResult, SpeechEval.Params params, String appId) {
        try {
            // A malformed nativeResult or one without a "result" object throws JSONException, so
            // the catch below returns the input untouched.
            JSONObject object = new JSONObject(nativeResult);
            JSONObject result = object.getJSONObject("result");
            JSONObject paramsObj = new JSONObject();
            JSONObject connectionObj = new JSONObject();
            connectionObj.put("sdk", "android");
            connectionObj.put("version", "1.6.2.5");
            // Model version follows the language: zhHans uses the Chinese model version and any
            // other language uses the English one.
            if (params.getLangType() == SpeechEval.LangType.zhHans) connectionObj.put("modelVersion", params.getZnModelVer());
            else connectionObj.put("modelVersion", params.getEnModelVer());
            connectionObj.put("online", false);
            connectionObj.put("core", JNIImpl.getVersion());
            connectionObj.put("appId", appId);
            connectionObj.put("gateway", "");
            connectionObj.put("userId", params.getUserId());
            connectionObj.put("deviceId", SpeechEvalAuth.getAndroidId(context));
            paramsObj.put("connection", connectionObj);


            JSONObject requestObj = new JSONObject();
            requestObj.put("langType", params.getLangType()); // 语种
            requestObj.put("sampleRate", params.getSampleRate());// 采样率
            requestObj.put("looseness", params.getLooseness());
            requestObj.put("scale", params.getScale()); // 评分范围
            // An empty-string placeholder for now; the final return replaces it with the numeric
            // ratio from params.
            requestObj.put("ratio", ""); // ratio
            requestObj.put("format", "pcm");
            requestObj.put("mini", params.getMini());
            requestObj.put("clientData", params.getClientData());
            requestObj.put("precision", params.getPrecision());
            requestObj.put("audioUrl", params.isAudioUrl());
            // realtime is included only for SENTENCE and CHAPTER modes and is absent from the JSON
            // for WORD and PHONEME.
            if (params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER) {
                requestObj.put("realtime", params.isRealtime());
            }
            requestObj.put("connti", params.getConnti());
            requestObj.put("connectTimeout", params.getConnectTimeout());
            requestObj.put("responseTimeout", params.getResponseTimeout());
            requestObj.put("maxPrefixSilence", params.getMaxPrefixSilence());
            requestObj.put("maxSuffixSilence", params.getMaxSuffixSilence());
            requestObj.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs());
            requestObj.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs());
            requestObj.put("pauseInterval", params.getPauseInterval());


            // Keys are put into and removed from the object getParamsJson returns, so what ends up
            // under "params" depends on both its existing contents and the language and mode
            // branches below.
            JSONObject requestParamsObj = params.getParamsJson();
            requestParamsObj.put("symbol", params.getSymbol());
            // 中文
            if (params.getLangType() == SpeechEval.LangType.zhHans) {
                // Chinese branches only add keys; none are removed, so keys already present in the
                // params JSON stay in place.
                if (params.getMode() == SpeechEval.Mode.CHAPTER) {
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("enable_fluency_dict", params.getEnableFluencyDict());

                    requestParamsObj.put("phonemes", params.getPhonemes());
                    requestParamsObj.put("pronunciation", params.getPronunciation()); // 是否输出发音
                    requestParamsObj.put("clause_sign", params.getClauseSign());
                }
                if (params.getMode() == SpeechEval.Mode.SENTENCE) {
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("comparison", params.getComparison1());

                    requestParamsObj.put("pronunciation", params.getPronunciation());
                    requestParamsObj.put("phonemes", params.getPhonemes());
                }
                if (params.getMode() == SpeechEval.Mode.WORD) {
                    requestParamsObj.put("pronunciation", params.getPronunciation());
                }
            }
            // 英文
            if (params.getLangType() == SpeechEval.LangType.enUS) {
                // PHONEME mode adds its dictionary keys and strips the chapter and sentence keys
                // listed below, so only those stripped keys are guaranteed absent from the output.
                if (params.getMode() == SpeechEval.Mode.PHONEME) {
                    requestParamsObj.remove("accent");
                    requestParamsObj.put("dict_type", params.getDicttype());
                    requestParamsObj.put("dict_input", params.getDictInput());

                    requestParamsObj.remove("phonemes");
                    requestParamsObj.remove("realtime_full");
                    requestParamsObj.remove("rhythm");
                    requestParamsObj.remove("enable_fluency_dict");
                    requestParamsObj.remove("accent");
                    requestParamsObj.remove("clause_sign");

                }
                if (params.getMode() == SpeechEval.Mode.SENTENCE) {
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("comparison", params.getComparison1());

                    requestParamsObj.put("dict_type", params.getDicttype());
                    requestParamsObj.put("accent", params.getAccent());

                    requestParamsObj.put("pronunciation", params.getPronunciation());
                }
                // CHAPTER mode sets the largest key set of the English branches, including rhythm
                // and clause_sign, which PHONEME and WORD remove.
                if (params.getMode() == SpeechEval.Mode.CHAPTER) {
                    requestParamsObj.put("phonemes", params.getPhonemes());
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("rhythm", params.getRhythm());

                    requestParamsObj.put("dict_type", params.getDicttype());
                    requestParamsObj.put("accent", params.getAccent());

                    requestParamsObj.put("enable_fluency_dict", params.getEnableFluencyDict());

                    requestParamsObj.put("pronunciation", params.getPronunciation());
                    requestParamsObj.put("clause_sign", params.getClauseSign());

                }
                // WORD mode keeps dict_type, accent and pronunciation but also removes dict_input,
                // which PHONEME mode sets.
                if (params.getMode() == SpeechEval.Mode.WORD) {
                    requestParamsObj.put("dict_type", params.getDicttype());
                    requestParamsObj.put("accent", params.getAccent());
                    requestParamsObj.put("pronunciation", params.getPronunciation());

                    requestParamsObj.remove("dict_input");
                    requestParamsObj.remove("phonemes");
                    requestParamsObj.remove("realtime_full");
                    requestParamsObj.remove("rhythm");
                    requestParamsObj.remove("enable_fluency_dict");
                    requestParamsObj.remove("clause_sign");
                }
            }
            requestObj.put("params", requestParamsObj);
            paramsObj.put("request", requestObj);
            // Metadata goes into the inner "result" object, and only that object is serialized
            // below, so top-level fields of nativeResult outside "result" are not in the returned
            // string.
            result.put("params", paramsObj);
            result.put("taskId", taskId);
            // Seconds, not milliseconds: 1700000000123 ms divided by 1000 as a long gives
            // 1700000000.
            result.put("timestamp", System.currentTimeMillis() / 1000);
            result.put("audioUrl", "");
            float ratio = params.getRatio();
            String responseStr = result.toString();
            // the empty "ratio" placeholder is swapped for the numeric value
            return responseStr.replaceAll("\"ratio\":\"\"", "\"ratio\":" + ratio);
        } catch (JSONException e) {
            // The failure is only printed to the stack trace, and execution falls through to
            // return the unmodified input.
            e.printStackTrace();
        }
        // Reached only after a JSONException, since the try block returns on success.
        return nativeResult;
    }
}
