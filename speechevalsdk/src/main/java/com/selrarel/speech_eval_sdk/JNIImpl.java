/*
 * Wraps native speech-evaluation calls in a per-language lifecycle: initModelSession loads a model
 * and session once per language, then start, repeated doSetData calls and stop run one evaluation,
 * and doFinish or doFinishAll release native resources. The started flag and the running audio
 * length are shared between these calls. They enforce call order and per-mode audio limits, and
 * listener callbacks report order errors, over-long audio, realtime results and audio saving.
 * Results go back as JSON strings built by err, or as raw native output.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class JNIImpl {

    /**
     * Milliseconds of audio accepted since the last start; reset there and compared against the
     * per-mode limits below.
     */
    private int audioLenInMs = 0;
    /**
     * Set when a chunk exceeds the mode limit and cleared only by start, so setData calls after
     * stop stay silent instead of reporting an order error.
     */
    private boolean audioTooLongCalled = false;
    /**
     * True from start until stop; doSetData and stop refuse to run while it is false.
     */
    private boolean started = false;
    /**
     * Per-language init flags that let initModelSession skip repeated init; only enUS and zhHans
     * are cached.
     */
    private boolean initSuccessEn = false;
    private boolean initSuccessZn = false;

    /**
     * Only WORD, SENTENCE, CHAPTER and PHONEME are length-checked in doSetData; other modes have
     * no audio limit.
     */
    static final int TIME_WORD      = 20 * 1000;    // 单词最大音频时长(毫秒)
    static final int TIME_PHONEME   = 20 * 1000;    // 音素最大音频时长(毫秒)
    static final int TIME_SENTENCE  = 40 * 1000;    // 句子最大音频时长(毫秒)
    static final int TIME_CHAPTER   = 300 * 1000;   // 文段最大音频时长(毫秒)


    // step 1: init model and session
    String initModelSession(Context context, SpeechEval eval, String resDir, String langType, int sampleRate, String authCode) {

        // Already-initialized languages return success at once without touching native state.
        if(langType.equals(SpeechEval.LangType.enUS.getValue()) && initSuccessEn){
            return err(0, "success");
        }

        if(langType.equals(SpeechEval.LangType.zhHans.getValue()) && initSuccessZn){
            return err(0, "success");
        }

        // step 1: init model
        String cfg_file = resDir + "/model/soe/" + langType + "/config";
        // Config lives at <resDir>/model/soe/<langType>/config; absence and an empty first read
        // both give code -90.
        File config = new File(cfg_file);
        if (!config.exists()) {
            return err(-90, "config file not found.");
        }

        if (IOUtils.readLine(cfg_file) == null) {
            return err(-90, "config file read failed.");
        }

        // 获取并创建log-path
        BufferedReader br = IOUtils.readFile(cfg_file);
        // Uses the first line starting with "log-path" and creates that directory relative to the
        // config's folder, e.g. "log-path = logs" creates <config dir>/logs. IO errors are only
        // printed and init continues.
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("log-path")) {
                    String[] parts = line.split("=");
                    String logPath = parts[1].trim();
                    File logFile = new File(config.getParentFile(), logPath);
                    logFile.mkdirs();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        IOUtils.closeFile(br);


        // Native calls answer in JSON with error_code/message; the err "type" of "model" or
        // "session" tells the caller which stage failed.
        String res = JNI.initModel(eval, context, cfg_file, authCode, langType, sampleRate);
        int errorCode = JSONUtils.getInt(res, "error_code");
        if (errorCode != 0) {
            String msg = JSONUtils.getString(res, "message");
            return err(errorCode, msg, "model");
        }

        // step 2: init session
        String res2 = JNI.initSession(eval, langType, sampleRate);
        int errorCode2 = JSONUtils.getInt(res2, "error_code");
        if (errorCode2 != 0) {
            String msg = JSONUtils.getString(res2, "message");
            return err(errorCode2, msg, "session");
        }

        // The cache flag is set only after both model and session succeed.
        if(langType.equals(SpeechEval.LangType.enUS.getValue())){
            initSuccessEn = true;
        }

        if(langType.equals(SpeechEval.LangType.zhHans.getValue())){
            initSuccessZn = true;
        }

        return err(0, "success");
    }

    // call STEP:
    // 1. start
    // 2. setData
    // 3. stop
    String start(SpeechEval eval,Context context, String authCode, String langType, SpeechEval.Mode mode, int looseness, int scale, int sampleRate,
                 String refText, String ratio, boolean saveAudio, StartListener listener, boolean realtime, int maxPrefixSilence, int maxSuffixSilence, int connti) {

        // Whitespace-only text counts as empty; the error code is parsed from the ErrorCodes
        // string.
        if (empty(refText)) {
            ErrorCodes.ErrorCode e = ErrorCodes.errOfflineRefTextContent;
            return err(Integer.parseInt(e.getCode()), e.getMsg());
        }



        // The limit depends on mode, e.g. SENTENCE allows 300 chars, so 301 is rejected.
        if (refText.length() > getMaxChar(mode)) {
            ErrorCodes.ErrorCode err = ErrorCodes.errOfflineRefTextTooLong;
            return err(Integer.parseInt(err.getCode()), err.getMsg());
        }

        // Counters reset before each evaluation so limits apply per session.
        audioLenInMs = 0;
        audioTooLongCalled = false;

        started = true;

        // Task IDs are saved so they can be restored if the native reset fails below.
        String backup_prev_task_id = eval.jniPrevTaskId;
        String backup_task_id = eval.jniTaskId;
        String backup_prev_task_id_zh = eval.jniPrevTaskIdZh;
        String backup_task_id_zh = eval.jniTaskIdZh;

        // enUS rotates the English ID pair; any other langType rotates the Zh pair.
        if (langType.equals(SpeechEval.LangType.enUS.getValue())) {
            eval.jniPrevTaskId = eval.jniTaskId;
            eval.jniTaskId = UUID.randomUUID().toString();
            eval.jniTaskIdnew = eval.jniTaskId;
        } else {
            eval.jniPrevTaskIdZh = eval.jniTaskIdZh;
            eval.jniTaskIdZh = UUID.randomUUID().toString();
            eval.jniTaskIdnew = eval.jniTaskIdZh;
        }

        // Key names differ by branch: zhHans POEM/RECITE get "realtimeFull", while
        // SENTENCE/CHAPTER/FREEDOM in any language get "realtime_full". A zhHans SENTENCE
        // therefore carries phonemes and realtime_full.
        JSONObject coreParam = new JSONObject();
        try {
            coreParam.put("mode", mode);
            coreParam.put("refText", refText);
            if(langType.equals(SpeechEval.LangType.zhHans.getValue())) {
                if (mode == SpeechEval.Mode.SENTENCE || mode == SpeechEval.Mode.CHAPTER) {
                    boolean phonemes = eval.params.getPhonemes();
                    coreParam.put("phonemes", phonemes);
                }
                if (mode == SpeechEval.Mode.POEM || mode == SpeechEval.Mode.RECITE) {
                    coreParam.put("realtimeFull", eval.params.getRealtimeFull());
                }
            }
            if (mode == SpeechEval.Mode.SENTENCE || mode == SpeechEval.Mode.CHAPTER || mode == SpeechEval.Mode.FREEDOM) {
                coreParam.put("realtime_full", eval.params.getRealtimeFull());
            }
            if (mode == SpeechEval.Mode.CHAPTER) {
                coreParam.put("enable_fluency_dict", eval.params.getEnableFluencyDict());
            }

            // The pronunciation option is omitted when refText is exactly "pronunciation".
            if ((mode == SpeechEval.Mode.WORD || mode == SpeechEval.Mode.SENTENCE || mode == SpeechEval.Mode.CHAPTER) &&
                    !refText.equals("pronunciation")) {
                coreParam.put("pronunciation", eval.params.getPronunciation());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Paired with stopTime set in stop.
        eval.startTime = System.currentTimeMillis();

        String params = coreParam.toString();
        String res = JNI.resetSession(eval,context, authCode, langType, looseness, scale, sampleRate, "pcm", refText, ratio, params, realtime, maxPrefixSilence, maxSuffixSilence, connti);
        int errorCode = JSONUtils.getInt(res, "error_code");


        // -20101 is handled the same as 0.
        if (errorCode == 0 || errorCode == -20101) {
            // trigger saving audio, except in mixed oral type mode
            if (saveAudio) {
                // In mixed oral-type mode, success is returned without calling startSave.
                if (eval.getInitOralTypeMixedEn() || eval.getInitOralTypeMixedZn()) {
                    return err(0, "success");
                }
                listener.startSave();
            }

            return err(0, "success");
        } else {
            // On failure, previous task IDs are restored so the old pairs remain current.
            eval.jniPrevTaskId = backup_prev_task_id;
            eval.jniTaskId = backup_task_id;
            eval.jniPrevTaskIdZh = backup_prev_task_id_zh;
            eval.jniTaskIdZh = backup_task_id_zh;
            String msg = JSONUtils.getString(res, "message");
            return err(errorCode, msg);
        }
    }

    /**
     * Returns the native setData output, or "" when the chunk is rejected.
     */
    String doSetData(SpeechEval eval, byte[] bytes, String langType, int sampleRate, SpeechEval.Mode mode, boolean saveAudio, SetDataListener listener) {
        // Both branches return ""; an earlier over-limit chunk suppresses the order-error
        // callback.
        if (!started) {
            if (audioTooLongCalled) {
                return "";
            }
            listener.invokeOrderError();
            return "";
        }

        // 16 samples per ms × 2 bytes = 32 bytes/ms, independent of sampleRate. A 3200-byte chunk
        // adds 100 ms, and integer division makes a 100-byte chunk add 3 ms.
        int bytesOfMs = 16 * 2;
        audioLenInMs += bytes.length / bytesOfMs;
        boolean audioTooLong = false;
        // With 3200-byte chunks in WORD mode, the 201st chunk reaches 20100 ms, exceeds 20000, and
        // is rejected.
        if (mode == SpeechEval.Mode.WORD) {
            if (audioLenInMs > TIME_WORD) {
                audioTooLong = true;
            }
        } else if (mode == SpeechEval.Mode.SENTENCE) {
            if (audioLenInMs > TIME_SENTENCE) {
                audioTooLong = true;
            }
        } else if (mode == SpeechEval.Mode.CHAPTER) {
            if (audioLenInMs > TIME_CHAPTER) {
                audioTooLong = true;
            }
        } else if (mode == SpeechEval.Mode.PHONEME) {
            if (audioLenInMs > TIME_PHONEME) {
                audioTooLong = true;
            }
        }
        // The over-limit chunk is neither sent to native code nor saved, and started stays true.
        if (audioTooLong) {
            audioTooLongCalled = true;
            listener.audioTooLong();
            return "";
        }

        // Only accepted chunks update the length seen by eval.
        eval.audioLenInMs = audioLenInMs;
        String result = JNI.setData(eval, langType, sampleRate, bytes);

        // Used by printLastPktDelay after stop.
        eval.lastPktTime = System.currentTimeMillis();
        // Realtime output goes to the listener and is also returned.
        if (eval.params.isRealtime()) {
            listener.onRealtimeResult(result);
        }

        if(saveAudio){
            listener.saveAudio(bytes);
        }

        return result;
    }

    // get result
    void stop(SpeechEval eval,boolean saveAudio, String langType, int sampleRate, StopListener listener) {

        if (!started) {
            listener.invokeOrderError();
            return;
        }

        // invoke stop sending callback
        listener.stopSending();

        // Sending and saving stop before the final result is fetched.
        if(saveAudio)
        {
            // invoke stop saving callback
            listener.stopSave();
        }

        // stopTime is taken after getResult so it includes the native result time.
        String result = JNI.getResult(eval,langType,sampleRate);

        eval.stopTime = System.currentTimeMillis();
        listener.onResult(result);
        eval.printRTF();
        eval.printLastPktDelay();
        // Cleared last; audioTooLongCalled survives until the next start.
        started = false;
    }


    // step 2: release session
    void doFinish(SpeechEval eval,String langType, int sampleRate) {
        // The session is released before the model.
        JNI.releaseSession(eval,langType, sampleRate);

        // step 3: release model
        JNI.releaseModel(eval,langType, sampleRate);

        // Both flags are cleared even though only langType is released, so the next init of either
        // language runs fully.
        initSuccessEn = false;
        initSuccessZn = false;
    }

    // finish all: release model
    void doFinishAll() {
        JNI.releaseModelAll();
        initSuccessEn = false;
        initSuccessZn = false;
    }


    /**
     * Modes not listed return 0.
     */
    private int getMaxChar(SpeechEval.Mode mode) {
        if (mode == SpeechEval.Mode.WORD) return 100;
        else if (mode == SpeechEval.Mode.SENTENCE) return 300;
        else if (mode == SpeechEval.Mode.CHAPTER) return 10000;
        else if (mode == SpeechEval.Mode.PHONEME) return 100;
        return 0;
    }

    private boolean empty(String refText) {
        return null == refText || refText.trim().length() == 0;
    }

    /**
     * Callers always get {"code","msg","type"}, with type defaulting to "".
     */
    private String err(int code, String msg) {
        return err(code, msg, "");
    }

    private String err(int code, String msg, String type) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Extracts the "version" field; getVersionJson returns the full native JSON.
     */
    static String getVersion() {
        String json = JNI.soeGetVersion();
        return JSONUtils.getString(json, "version");
    }

    static String getVersionJson(){
        return JNI.soeGetVersion();
    }

    static String getArch(){ return JNI.getArch();}

    /**
     * stop calls either invokeOrderError alone, or stopSending, then stopSave when saving, then
     * onResult.
     */
    interface StopListener {
        void invokeOrderError();

        void stopSending();

        void stopSave();

        void onResult(String result);
    }

    /**
     * Called only when saveAudio is set and neither mixed oral type is on.
     */
    interface StartListener {
        void startSave();
    }

    /**
     * audioTooLong fires once per rejected chunk, and invokeOrderError fires for data sent outside
     * a session.
     */
    interface SetDataListener {

        void onRealtimeResult(String result);

        void saveAudio(byte[] data);

        void invokeOrderError();

        void audioTooLong();
    }


}
