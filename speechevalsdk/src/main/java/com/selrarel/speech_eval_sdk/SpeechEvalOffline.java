/*
 * Wraps one native bridge object for offline speech evaluation: init sets up a model session,
 * start opens an evaluation, setData feeds audio frames, stop ends it, and finish or finishAll
 * release sessions, each passing the SDK enum's wire value down to native code. convertResult
 * post-processes the native JSON by attaching a params block that mirrors the request settings,
 * plus taskId, a timestamp and an empty audioUrl, under the top-level result object. The string it
 * returns is that result object alone, not the outer wrapper that native code produced.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线模式语音评测.
 */
class SpeechEvalOffline {

    /**
     * All lifecycle calls of this object go through this one bridge instance.
     */
    private final JNIImpl jni = new JNIImpl();

    String init(SpeechEval speechEval, Context context, String modelPath, String langType, int sampleRate, String authCode) {
        return jni.initModelSession(context, speechEval, modelPath, langType, sampleRate, authCode);
    }

    /**
     * LangType is converted to its getValue() form here, while mode is passed as the enum itself;
     * the remaining settings go through unchanged.
     */
    String start(SpeechEval speechEval, Context context, String taskId, SpeechEval.LangType langType,
                 SpeechEval.Mode mode, int looseness, int scale, int sampleRate,
                 String refText, String ratio, boolean saveAudio, JNIImpl.StartListener listener,
                 boolean realtime, int maxPrefixSilence, int maxSuffixSilence, int connti) {
        return jni.start(speechEval, context, taskId, langType.getValue(), mode, looseness, scale, sampleRate, refText, ratio, saveAudio, listener, realtime, maxPrefixSilence, maxSuffixSilence, connti);
    }

    String setData(SpeechEval speechEval, byte[] frameData, SpeechEval.LangType langType, int sampleRate, SpeechEval.Mode mode, boolean saveAudio, JNIImpl.SetDataListener listener){
        return jni.doSetData(speechEval, frameData, langType.getValue(), sampleRate, mode, saveAudio, listener);
    }

    void stop(SpeechEval speechEval, boolean saveAudio, SpeechEval.LangType langType, int sampleRate, JNIImpl.StopListener listener){
        jni.stop(speechEval, saveAudio, langType.getValue(), sampleRate, listener);
    }

    void finish(SpeechEval speechEval, SpeechEval.LangType langType, int sampleRate) {
        jni.doFinish(speechEval, langType.getValue(), sampleRate);
    }

    void finishAll() {
        jni.doFinishAll();
    }

    /**
     * Adds the request metadata, taskId, timestamp and audioUrl to the "result" object of nativeResult
     * and returns it as a string. On a JSONException the input nativeResult comes back unchanged.
     */
    String convertResult(Context context, String taskId, String nativeResult, SpeechEval.Params params, String appId){
        try {
            JSONObject jsonObject = new JSONObject(nativeResult);
            // getJSONObject throws when the native output has no result object, which sends
            // control to the catch below.
            JSONObject result = jsonObject.getJSONObject("result");

            JSONObject paramsObj = new JSONObject();

            JSONObject connection = new JSONObject();
            connection.put("sdk", "android");
            connection.put("version", "1.2.10.9");
            connection.put("online", false);
            connection.put("core", JNIImpl.getVersion());
            connection.put("appId", appId);
            connection.put("gateway", "");
            connection.put("userId", params.getUserId());
            connection.put("deviceId",  SpeechEvalAuth.getAndroidId(context));
            paramsObj.put("connection", connection);

            JSONObject request = new JSONObject();
            request.put("langType", params.getLangType());
            request.put("sampleRate", params.getSampleRate());
            request.put("looseness", params.getLooseness());
            request.put("scale", params.getScale());
            // An empty string is written here as a placeholder; the final replaceAll swaps it for
            // the formatted numeric ratio, so the number appears unquoted in the output.
            request.put("ratio","");
            request.put("format", "pcm");
            request.put("audioUrl", params.isAudioUrl());
            // realtime is reported only for SENTENCE and CHAPTER modes.
            if(params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER){
                request.put("realtime", params.isRealtime());
            }

            request.put("connti", params.getConnti());
            request.put("connectTimeout", params.getConnectTimeout());
            request.put("responseTimeout", params.getResponseTimeout());
            request.put("maxPrefixSilence", params.getMaxPrefixSilence());
            request.put("maxSuffixSilence", params.getMaxSuffixSilence());

            JSONObject requestParamsObj = new JSONObject();
            requestParamsObj.put("mode", params.getMode());
            requestParamsObj.put("refText", params.getRefText());

            // For zhHans, SENTENCE adds phonemes and realtime_full, CHAPTER adds phonemes,
            // realtime_full and enable_fluency_dict, and RECITE adds realtime_full and
            // enable_fluency_dict; other modes add nothing. A repeated put of the same key
            // overwrites it with the same value.
            if(params.getLangType() == SpeechEval.LangType.zhHans){
                if(params.getMode() == SpeechEval.Mode.SENTENCE){
                    requestParamsObj.put("phonemes", params.getPhonemes());
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                }

                if(params.getMode() == SpeechEval.Mode.CHAPTER){
                    requestParamsObj.put("phonemes", params.getPhonemes());
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                }

                if(params.getMode() == SpeechEval.Mode.CHAPTER || params.getMode() == SpeechEval.Mode.RECITE){
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("enable_fluency_dict", params.getEnableFluencyDict());
                }
            }

            // For enUS, SENTENCE adds realtime_full, CHAPTER adds realtime_full and
            // enable_fluency_dict, and WORD, SENTENCE and CHAPTER may also add pronunciation.
            if(params.getLangType() == SpeechEval.LangType.enUS){
                if(params.getMode() == SpeechEval.Mode.SENTENCE){
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                }

                if(params.getMode() == SpeechEval.Mode.CHAPTER){
                    requestParamsObj.put("realtime_full", params.getRealtimeFull());
                    requestParamsObj.put("enable_fluency_dict", params.getEnableFluencyDict());
                }

                if((params.getMode() == SpeechEval.Mode.WORD ||
                        params.getMode() == SpeechEval.Mode.SENTENCE ||
                        params.getMode() == SpeechEval.Mode.CHAPTER) && !params.getRefText().equals("pronunciation")){
                    requestParamsObj.put("pronunciation", params.getPronunciation());
                }
            }

            request.put("params", requestParamsObj);
            paramsObj.put("request", request);

            result.put("params", paramsObj);
            result.put("taskId", taskId);
            // Seconds since the epoch, not milliseconds.
            result.put("timestamp", System.currentTimeMillis()/1000);
            // audioUrl is always empty in offline results.
            result.put("audioUrl", "");

            // Locale.US symbols keep the decimal separator a dot whatever the device locale, and
            // the #.### pattern keeps at most three fractional digits and drops trailing zeros.
            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            float ratio = params.getRatio();
            // Example: a ratio of 1.0 becomes 1.0001 and formats as "1"; 0.85f becomes about
            // 0.8501 and formats as "0.85".
            String value = df.format(ratio + 0.0001);
            // replaceAll changes every "ratio":"" occurrence in the serialized result, including
            // any that came from the native JSON.
            return result.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":"+value);
        } catch (JSONException e) {
            e.printStackTrace();
            return nativeResult;
        }
    }
}
